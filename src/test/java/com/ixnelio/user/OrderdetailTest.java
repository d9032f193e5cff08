/*
 * Seeds orders for a new user through the stub server, opens each from the Orders tab and checks
 * what the detail screen shows. The first test checks the order, address, worker and item lines.
 * The second checks how the paid and unpaid lines split the total, which is the sum over the lines
 * of unit price times count. The open helper taps a row's detail button and waits until the code
 * field is filled, because the detail loads after the screen opens.
 */
package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixnelio.user.activity.IndexActivity;
import com.ixnelio.user.activity.Orderdetail;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import apphost.AppRunner;
import apphost.Host;

/** Job 14: the order detail screen, and the payment split it shows by total and payments made. */
@RunWith(AppRunner.class)
public class OrderdetailTest {
    @Test
    public void detailShowsOrderWorkerAndItemLines() {
        String phone = Steps.newUser(), a = phone + "1";
        // Fields are written with single quotes, which Steps.orders turns into double quotes; the
        // two lines total 30*20 + 15*8 = 600 + 120 = 720.00元.
        Steps.orders(phone, "'o_cod':'" + a + "','status':'施工中','w_phone':'13900000001','w_grade':'4','o_province':'陕西省',"
                + "'o_city':'西安市','o_area':'雁塔区','o_address':'科技路10号','o_ontime':'2024-05-01','lines':["
                + "{'l_content':'开槽布线','l_unit':30,'l_units':'米','l_number':20},{'l_content':'安装插座','l_unit':15,'l_units':'个','l_number':8}]");
        Orderdetail detail = open(Steps.loggedIn(phone), a);
        // Only the first eight texts of the normal section are compared; with nothing paid, the
        // whole 720.00 shows as unpaid at 100% and the paid line stays hidden.
        assertEquals(Arrays.asList(a, "水电工", "陕西省西安市雁塔区", "科技路10号", "2024-05-01", "720.00元", "未付：720.00元*100%=720.00元",
                "工人电话：13900000001"), Host.texts(detail.findViewById(R.id.orderdetail_sl_nomal)).subList(0, 8));
        assertFalse(detail.findViewById(R.id.activity_orderdetail_hadpay).isShown());
        assertEquals(4f, ((RatingBar) detail.findViewById(R.id.activity_orderdetail_w_star)).getRating(), 0f);
        ImageView photo = detail.findViewById(R.id.activity_orderdetail_w_pic);
        // The worker photo loads asynchronously, so its drawable is polled rather than read once.
        assertTrue(Host.runUntil(20000, () -> photo.getDrawable() != null));
        RecyclerView lines = detail.findViewById(R.id.orderdetail_rv);
        assertEquals(2, lines.getAdapter().getItemCount());
        // Each item row reads its 1-based index, the content, the unit price per unit, and the
        // count with its unit.
        assertEquals(Arrays.asList("1", "开槽布线", "30元/米", "20米"), Host.texts(lines.getChildAt(0)));
        assertEquals(Arrays.asList("2", "安装插座", "15元/个", "8个"), Host.texts(lines.getChildAt(1)));
    }

    @Test
    public void upTo1000IsPaidWholeAboveIt40And60Percent() {
        String phone = Steps.newUser(), a = phone + "1", b = phone + "2";
        // Order a totals 50*20 = 1000, still in the whole-payment range, so it shows 100% paid.
        // Order b totals 60*20 = 1200, above it, so with pay status 1 it shows 40% = 480 paid and
        // 60% = 720 unpaid.
        Steps.orders(phone, "'o_cod':'" + a + "','status':'支付全款','o_pay_status':'2','lines':[{'l_content':'x','l_unit':50,'l_units':'米','l_number':20}]",
                "'o_cod':'" + b + "','status':'首期付款','o_pay_status':'1','lines':[{'l_content':'x','l_unit':60,'l_units':'米','l_number':20}]");
        Orderdetail detail = open(Steps.loggedIn(phone), a);
        assertEquals("已付：1,000.00元*100%=1,000.00元", ((TextView) detail.findViewById(R.id.activity_orderdetail_hadpay)).getText().toString());
        assertFalse(detail.findViewById(R.id.activity_orderdetail_needpay).isShown());
        // Back from the detail returns to IndexActivity on pager page 1, from where order b is
        // opened.
        Steps.click(detail.findViewById(R.id.orderdetail_back));
        IndexActivity index = Steps.waitFor(IndexActivity.class);
        assertEquals(1, index.pager.getCurrentItem());
        detail = open(index, b);
        assertEquals("首付：1,200.00元*40%=480.00元", ((TextView) detail.findViewById(R.id.activity_orderdetail_hadpay)).getText().toString());
        assertEquals("未付：1,200.00元*60%=720.00元", ((TextView) detail.findViewById(R.id.activity_orderdetail_needpay)).getText().toString());
    }

    /**
     * Steps.orderRow returns null when the order is not listed, so a missing order throws here.
     * After the tap, it waits up to 20 s for the code text, since the screen fills after its load.
     */
    private static Orderdetail open(IndexActivity index, String cod) {
        Steps.click(Steps.orderRow(index, cod).findViewById(R.id.indent_info_item_detail));
        Orderdetail detail = Steps.waitFor(Orderdetail.class);
        assertNotNull(detail);
        TextView code = detail.findViewById(R.id.activity_orderdetail_code);
        Host.runUntil(20000, () -> code.length() > 0);
        return detail;
    }
}

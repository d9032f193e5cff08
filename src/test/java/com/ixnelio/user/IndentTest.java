/*
 * Checks the Orders tab against orders seeded on the test server for a fresh user. It covers row
 * texts, swipe refresh, cancelling through the confirm dialog, and the status picture and buttons
 * on each row. Orders are seeded with Steps.orders as single-quoted JSON fragments, and rows are
 * found by order code through Steps.orderRow. Swipe refresh is fired by calling
 * SwipeRefreshLayout's private listener through reflection and then polling until refreshing
 * stops. The failure test sets a failing path with Steps.server().fail and clears it with null in
 * a finally block, so later tests see a working server.
 */
package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnelio.user.activity.IndexActivity;
import com.ixnelio.user.adapter.IndentBaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.Arrays;

import apphost.AppRunner;
import apphost.Host;

/** Job 13: the Orders tab's rows, swipe refresh and cancelling, and each row's picture and buttons by status and total. */
@RunWith(AppRunner.class)
public class IndentTest {
    @Test
    public void ordersTabListsRefreshesAndCancels() throws Exception {
        // Order codes are the phone number with one digit added, so they stay unique per test
        // user.
        String phone = Steps.newUser(), a = phone + "1", b = phone + "2", c = phone + "3";
        // Order a has one line of 30 per unit times 20 units, which the row shows as a total of
        // 600.0. Order b has no lines, so its row has no total, worker phone or details entry.
        Steps.orders(phone, "'o_cod':'" + a + "','o_cptime':'2024-04-28 10:00:00','status':'工人确认','w_phone':'13900000001',"
                + "'lines':[{'l_content':'开槽布线','l_unit':30,'l_units':'米','l_number':20}]",
                "'o_cod':'" + b + "','o_w_kind':'b','o_cptime':'2024-04-29 09:00:00'");
        IndexActivity index = Steps.loggedIn(phone);
        // Host.texts gives the row's texts in order, and the kind letter, or its absence for order
        // a, decides the kind label.
        assertEquals(Arrays.asList("订单：" + a, "工种：水电工", "2024-04-28 10:00:00", "总价：600.0元", "工人电话：13900000001",
                "详情", "取消订单"), Host.texts(Steps.orderRow(index, a)));
        assertEquals(Arrays.asList("订单：" + b, "工种：木工", "2024-04-29 09:00:00", "取消订单"), Host.texts(Steps.orderRow(index, b)));
        // Order c is seeded after the tab has loaded, so it appears only after the swipe refresh.
        Steps.orders(phone, "'o_cod':'" + c + "','o_w_kind':'h'");
        swipe(index);
        assertTrue(Host.texts(Steps.orderRow(index, c)).contains("工种：拆除工"));
        // Cancelling needs the confirm dialog's yes button, and the list then shrinks from three
        // rows to two.
        Steps.click(Steps.orderRow(index, b).findViewById(R.id.indent_info_item_cancle));
        Steps.click(Steps.dialog().findViewById(R.id.delete_yes));
        ListView list = index.findViewById(R.id.indent_info_lv);
        Host.runUntil(20000, () -> list.getCount() == 2);
        assertNull(Steps.dialog());
        assertNull(Steps.orderRow(index, b));
        // A second refresh still shows two rows without b, so the cancel took effect on the server
        // and not only in the list.
        swipe(index);
        assertEquals(2, list.getCount());
        assertNull(Steps.orderRow(index, b));
    }

    @Test
    public void cancelOfOrderGoneFromServerToastsThenRefreshShowsNoOrders() throws Exception {
        String phone = Steps.newUser(), a = phone + "1";
        Steps.orders(phone, "'o_cod':'" + a + "'");
        IndexActivity index = Steps.loggedIn(phone);
        View row = Steps.orderRow(index, a);
        // The same code is seeded under a second new user, and the cancel from the row still on
        // screen must then get the no-such-order toast asserted below.
        Steps.orders(Steps.newUser(), "'o_cod':'" + a + "'");
        Steps.click(row.findViewById(R.id.indent_info_item_cancle));
        Steps.click(Steps.dialog().findViewById(R.id.delete_yes));
        assertEquals("无此订单", Steps.toast("无此订单"));
        assertNull(Steps.dialog());
        // After the refresh the user has no orders, so the empty toast and the empty message view
        // appear.
        swipe(index);
        assertEquals("此用户无订单信息", Steps.toast("此用户无订单信息"));
        assertTrue(index.findViewById(R.id.indent_info_msg).isShown());

        index.pager.setCurrentItem(3, false);
        index.pager.setCurrentItem(1, false); // Orders is made again and asks again
        // Leaves while the rebuilt tab's request is still in flight.
        Steps.leave(index);
    }

    @Test
    public void rowPictureAndButtonsFollowStatusAndTotal() {
        // Each case gives the status, the unit price, the expected picture, and the visible
        // buttons as letters d, c, e and p, in the order of the buttons array below. With 20
        // units, a unit of 50 totals 1000 and a unit of 60 totals 1200. The cases at 60 expect the
        // pictures ending in _p, and for the worker-confirmed status they also expect a pay
        // button.
        Object[][] cases = {{"抢单中", 0, R.drawable.qiangdanzhong, "c"}, {"已抢单", 0, R.drawable.yiqiangdan, "c"},
                {"工人确认", 50, R.drawable.gongrenqueren, "dc"}, {"施工开始", 50, R.drawable.shigongkaishi, "d"},
                {"施工中", 50, R.drawable.shigongzhong, "d"}, {"施工结束", 50, R.drawable.shigongjieshu, "dep"},
                {"支付全款", 50, R.drawable.zhifuquankuan, "de"}, {"工人确认", 60, R.drawable.gongrenqueren_p, "dcp"},
                {"首期付款", 60, R.drawable.shouqifukuan_p, "d"}, {"施工开始", 60, R.drawable.shigongkaishi_p, "d"},
                {"施工中", 60, R.drawable.shigongzhong_p, "d"}, {"施工结束", 60, R.drawable.shigongjieshu_p, "dep"},
                {"末期付款", 60, R.drawable.moqifukuan_p, "de"}};
        String phone = Steps.newUser();
        String[] orders = new String[cases.length];
        for (int i = 0; i < cases.length; i++) {
            // Codes are phone, dash and case index, so each row can be matched back to its case
            // whatever order the list uses.
            orders[i] = "'o_cod':'" + phone + "-" + i + "','status':'" + cases[i][0]
                    + "','lines':[{'l_content':'x','l_unit':" + cases[i][1] + ",'l_units':'米','l_number':20}]";
        }
        Steps.orders(phone, orders);
        IndexActivity index = Steps.loggedIn(phone);
        // Waiting for the first row only makes sure the list has loaded.
        Steps.orderRow(index, phone + "-0");
        ListView list = index.findViewById(R.id.indent_info_lv);
        assertEquals(cases.length, list.getCount());
        int[] buttons = {R.id.indent_info_item_detail, R.id.indent_info_item_cancle, R.id.indent_info_item_evaluate, R.id.indent_info_item_pay};
        for (int p = 0; p < cases.length; p++) {
            // Each row is built fresh from the adapter, so rows that are off screen are checked
            // too.
            View row = list.getAdapter().getView(p, null, list);
            // The part after the dash is the case index, so a code ending in -7 picks the
            // worker-confirmed case at unit 60.
            Object[] c = cases[Integer.parseInt(((TextView) row.findViewById(R.id.indent_info_item_cod)).getText().toString().split("-")[1])];
            String shown = "";
            for (int k = 0; k < 4; k++) {
                // Collects the letters of the visible buttons, giving for example "dcp" when
                // detail, cancel and pay show.
                shown += row.findViewById(buttons[k]).getVisibility() == View.VISIBLE ? "dcep".charAt(k) : "";
            }
            assertEquals(c[0] + " " + c[1], c[3], shown);
            TextView money = row.findViewById(R.id.indent_info_item_money);
            // Unit 0 expects no visible total. Otherwise the total is the unit times 20 written as
            // a double, so 60 gives 1200.0.
            assertEquals((int) c[1] == 0 ? "" : "总价：" + (int) c[1] * 20 + ".0元", money.getVisibility() == View.VISIBLE ? money.getText().toString() : "");
            // Compares pixels with the bitmap that the adapter's readBitMap builds from the
            // expected resource.
            assertTrue(c[0] + " " + c[1], ((BitmapDrawable) ((ImageView) row.findViewById(R.id.indent_info_item_state)).getDrawable())
                    .getBitmap().sameAs(IndentBaseAdapter.readBitMap(index, (int) c[2])));
        }
    }

    @Test
    public void failedLoadShowsRetryThatReloads() throws Exception {
        String phone = Steps.newUser(), a = phone + "1";
        Steps.orders(phone, "'o_cod':'" + a + "'");
        // The orders path fails before login, so the first load ends on the error view.
        Steps.server().fail("/api/v1.0/back/");
        try {
            IndexActivity index = Steps.loggedIn(phone);
            View error = index.findViewById(R.id.indent_ll_error);
            assertTrue(Host.runUntil(20000, error::isShown));
            assertEquals(View.GONE, index.findViewById(R.id.indent_ll_nomal).findViewById(R.id.gifview).getVisibility());
            Steps.server().fail(null);
            // With the failure cleared, the retry button reloads and the seeded row appears.
            Steps.click(error.findViewById(R.id.error_reflash));
            assertTrue(Steps.orderRow(index, a) != null);
            Steps.server().fail("/api/v1.0/back/");
            // A refresh that fails again brings the error view back.
            swipe(index);
            assertTrue(error.isShown());
        } finally {
            Steps.server().fail(null);
        }
    }

    /**
     * Calls the layout's private mListener directly, as a user swipe would, and then waits up to
     * 20 seconds for refreshing to end.
     */
    private static void swipe(IndexActivity index) throws ReflectiveOperationException {
        SwipeRefreshLayout srl = index.findViewById(R.id.srl);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        Host.runUntil(20000, () -> !srl.isRefreshing());
    }
}

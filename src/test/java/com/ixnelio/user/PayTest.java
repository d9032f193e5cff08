/*
 * Builds orders as JSON strings, loads them into the stub server and walks the user from the
 * Orders tab to the Pay_All screen. row scrolls the list until an order's row appears, and pay
 * opens that row's pay screen and waits for its code. assertAmounts then compares the title,
 * total, percent and due fields. The tests cover the 40/60 split above 1000, the whole payment at
 * or below it, the payment-method checks, an Alipay payment answered as paid, and failing server
 * calls that must leave paying possible.
 */
package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnelio.user.activity.IndexActivity;
import com.ixnelio.user.activity.Paid;
import com.ixnelio.user.activity.Pay_All;
import com.tsy.pay.alipay.Alipay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import apphost.AppRunner;
import apphost.Host;

/** Jobs 16 and 17: paying from the Orders tab, the split by total and pay status, and the Paid screen. */
@RunWith(AppRunner.class)
public class PayTest {
    /**
     * Double-quoted JSON for one order with a single item line; the order total is unit times
     * number, for example 25.5 * 100 = 2550.
     */
    private static String order(String cod, String phone, String status, String payStatus, double unit, int number) {
        return "{\"o_cod\":\"" + cod + "\",\"u_phone\":\"" + phone + "\",\"status\":\"" + status
                + "\",\"w_phone\":\"13900000001\",\"o_pay_status\":\"" + payStatus
                + "\",\"lines\":[{\"l_content\":\"开槽布线\",\"l_unit\":" + unit + ",\"l_units\":\"米\",\"l_number\":" + number + "}]}";
    }

    /**
     * Opens the Orders tab on whatever screen is on top. The list holds only its visible rows, so
     * each poll checks the children. If the order is not among them, it jumps to the last visible
     * position so the next poll sees further rows. Returns null if the row never shows within 20
     * s.
     */
    private static View row(String cod) {
        Steps.click(Host.top().findViewById(R.id.index_rg_indent));
        ListView lv = Host.top().findViewById(R.id.indent_info_lv);
        // A one-element array lets the lambda store the match, because locals captured by a lambda
        // must be effectively final.
        View[] found = new View[1];
        Host.runUntil(20000, () -> {
            for (int i = 0; i < lv.getChildCount(); i++) {
                if (Host.texts(lv.getChildAt(i)).contains("订单：" + cod)) {
                    found[0] = lv.getChildAt(i);
                }
            }
            if (found[0] == null) {
                lv.setSelection(lv.getLastVisiblePosition());
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The pay screen fills after it opens, so it waits until the code field equals this order's
     * code.
     */
    private static Pay_All pay(View row, String cod) {
        Steps.click(row.findViewById(R.id.indent_info_item_pay));
        Pay_All pay = Steps.waitFor(Pay_All.class);
        Host.runUntil(20000, () -> text(pay, R.id.payall_code).equals(cod));
        return pay;
    }

    /** A new user with one unpaid order, logged in, on that order's pay screen. */
    private static Pay_All payOnly(String status, double unit, int number) {
        String phone = Steps.newUser();
        // The single order's code is phone + "1", which the row and pay steps then look up.
        Steps.server().load("{\"orders\":[" + order(phone + "1", phone, status, "0", unit, number) + "]}");
        Steps.loggedIn(phone);
        return pay(row(phone + "1"), phone + "1");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertAmounts(Activity pay, String title, String total, String part, String due) {
        assertEquals(title, text(pay, R.id.payall_title));
        assertEquals(total, text(pay, R.id.payall_total));
        // The total appears in two fields, and both must match.
        assertEquals(total, text(pay, R.id.payall_pay_total));
        assertEquals(part, text(pay, R.id.payall_baifenbi));
        assertEquals(due, text(pay, R.id.payall_needpay));
    }

    /**
     * Picks Alipay and sets the stubbed Alipay answer to paid, so tapping pay must reach Paid. The
     * finally sets the answer back even when the wait fails, since it is set through a static call
     * and would otherwise carry on.
     */
    private static void payByAlipay(Activity pay) {
        Steps.click(pay.findViewById(R.id.payall_rb_zhifubao));
        Alipay.answerPaid(true);
        try {
            Steps.click(pay.findViewById(R.id.payall_pay));
            assertNotNull(Steps.waitFor(Paid.class));
        } finally {
            Alipay.answerPaid(false);
        }
    }

    @Test
    public void paysFirstFortyPercentOfOrderAbove1000() {
        Pay_All pay = payOnly("工人确认", 25.5, 100);
        String cod = text(pay, R.id.payall_code);
        assertEquals("水电工", text(pay, R.id.payall_work));
        // 2550 is above 1000 with nothing paid, so the first period is 2550 * 40% = 1020.00.
        assertAmounts(pay, "首期支付", "2,550.00元", "* 40 % =", "1,020.00元");
        // Paying with no method chosen only toasts a prompt. WeChat is then reported as not
        // installed, and Alipay before answerPaid is cancelled, leaving Pay_All on top.
        Steps.click(pay.findViewById(R.id.payall_pay));
        assertEquals("请选择支付方式", Steps.toast("请选择支付方式"));
        Steps.click(pay.findViewById(R.id.payall_rb_weixin));
        Steps.click(pay.findViewById(R.id.payall_pay));
        assertEquals("未安装微信或微信版本过低", Steps.toast("未安装微信或微信版本过低"));
        Steps.click(pay.findViewById(R.id.payall_rb_zhifubao));
        Steps.click(pay.findViewById(R.id.payall_pay));
        assertEquals("支付取消", Steps.toast("支付取消"));
        assertEquals(pay, Host.top());
        payByAlipay(pay);
        // After the first 40% is paid, back home returns to Index, where the row has neither a pay
        // nor a cancel button.
        Steps.click(Host.top().findViewById(R.id.paid_back_home));
        assertNotNull(Steps.waitFor(IndexActivity.class));
        View row = row(cod);
        assertEquals(View.GONE, row.findViewById(R.id.indent_info_item_pay).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.indent_info_item_cancle).getVisibility());
    }

    @Test
    public void paidWholeOrderUpTo1000GoesBackToIndex() {
        Pay_All pay = payOnly("施工结束", 40, 20);
        String cod = text(pay, R.id.payall_code);
        // 800 is at most 1000, so the whole 800.00 is due at 100%.
        assertAmounts(pay, "支付全款", "800.00元", "* 100 % =", "800.00元");
        // The payment must still reach Paid with the token removed from config.
        pay.getSharedPreferences("config", 0).edit().remove("token").apply(); // the socket is still up
        payByAlipay(pay);
        Steps.click(Host.top().findViewById(R.id.paid_back));
        assertNotNull(Steps.waitFor(IndexActivity.class));
        View row = row(cod);
        assertEquals(View.GONE, row.findViewById(R.id.indent_info_item_pay).getVisibility());
        // Once the whole amount is paid, the row drops its pay button and shows the evaluate
        // button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.indent_info_item_evaluate).getVisibility());
    }

    @Test
    public void splitFollowsTotalAndPayStatus() {
        String phone = Steps.newUser();
        // Three orders: 100*10 = 1000 unpaid, 25.5*100 = 2550 with pay status 1, and 40*20 = 800
        // in 工人确认, whose row shows no pay button.
        Steps.server().load("{\"orders\":[" + order(phone + "1", phone, "施工结束", "0", 100, 10) + ","
                + order(phone + "2", phone, "施工结束", "1", 25.5, 100) + ","
                + order(phone + "3", phone, "工人确认", "0", 40, 20) + "]}");
        Steps.loggedIn(phone);
        assertEquals(View.GONE, row(phone + "3").findViewById(R.id.indent_info_item_pay).getVisibility());
        Pay_All pay = pay(row(phone + "1"), phone + "1");
        // Exactly 1000 still counts as a whole payment.
        assertAmounts(pay, "支付全款", "1,000.00元", "* 100 % =", "1,000.00元");
        Steps.click(pay.findViewById(R.id.payall_back));
        assertNotNull(Steps.waitFor(IndexActivity.class));
        pay = pay(row(phone + "2"), phone + "2");
        // 2550 with the first part paid leaves the last period, 60% = 1530.00.
        assertAmounts(pay, "末期支付", "2,550.00元", "* 60 % =", "1,530.00元");
    }

    @Test
    public void failedPayOrderOrAmountsLetPayAgain() {
        Pay_All pay = payOnly("施工结束", 40, 20);
        String cod = text(pay, R.id.payall_code);
        // Server calls on /api/v1.0/user fail from here on; each payment method must toast the
        // failure and leave the pay button clickable for another try.
        Steps.server().fail("/api/v1.0/user");
        try {
            for (int rb : new int[]{R.id.payall_rb_zhifubao, R.id.payall_rb_weixin}) {
                // The toast is reset before each attempt so an earlier toast cannot satisfy the
                // wait.
                ShadowToast.reset();
                Steps.click(pay.findViewById(rb));
                Steps.click(pay.findViewById(R.id.payall_pay));
                assertEquals("获取信息失败", Steps.toast("获取信息失败"));
                assertTrue(pay.findViewById(R.id.payall_pay).isClickable());
            }
            ShadowToast.reset();
            Steps.click(pay.findViewById(R.id.payall_back));
            Steps.click(row(cod).findViewById(R.id.indent_info_item_pay));
            pay = Steps.waitFor(Pay_All.class);
            // Reopening the pay screen also hits the failing call, so that toast is waited out and
            // cleared before the last attempt.
            Steps.toast("获取信息失败");
            ShadowToast.reset();
            Steps.click(pay.findViewById(R.id.payall_rb_zhifubao));
            Steps.click(pay.findViewById(R.id.payall_pay));
            assertEquals("获取信息失败", Steps.toast("获取信息失败"));
        } finally {
            // Clears the failure path in finally, so it does not outlast this test even when an
            // assertion throws.
            Steps.server().fail(null);
        }
    }
}

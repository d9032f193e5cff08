/*
 * Drives a booking to the result screen and checks both ways out of it. The Orders link must land
 * on pager page 1 with the new booking listed. The reorder path must show an error page with
 * retry, and a toast, while the network is reported down.
 */
package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.ixnelio.user.activity.IndexActivity;
import com.ixnelio.user.activity.OrderRes;
import com.ixnelio.user.activity.Work_info;

import org.junit.Test;
import org.junit.runner.RunWith;

import apphost.AppRunner;
import apphost.Host;

/** Job 12: the booking result and where it leads. */
@RunWith(AppRunner.class)
public class OrderResTest {
    @Test
    public void toOrdersOpensTheOrdersTabWithTheBooking() {
        // Books tab index 1 for a fresh user; the assertion below expects that booking's row to
        // read 水电工.
        Steps.book(Steps.toWorkInfo(Steps.newUser()), 1);
        Steps.click(Steps.waitFor(OrderRes.class).findViewById(R.id.order_res_back_mesg));
        IndexActivity index = Steps.waitFor(IndexActivity.class);
        assertEquals(1, ((ViewPager) index.findViewById(R.id.pager)).getCurrentItem());
        ListView orders = index.findViewById(R.id.indent_info_lv);
        // The list fills from the server after the screen opens, so its child count is polled;
        // exactly one row is expected because the user is new.
        Host.runUntil(20000, () -> orders.getChildCount() == 1);
        assertTrue(Host.texts(orders).contains("工种：水电工"));
    }

    @Test
    public void noNetworkShowsErrorUntilRetryThenReorderReturns() {
        Work_info work = Steps.toWorkInfo(Steps.newUser());
        Steps.click(work.findViewById(R.id.activity_work_info_Handler));
        Steps.dialog().findViewById(R.id.dialog_yuyue).performClick();
        // The network goes off only after the booking dialog is confirmed, so OrderRes opens in
        // its error state; a retry while still offline must not reveal the reorder button.
        Steps.network(false);
        Steps.click(Steps.waitFor(OrderRes.class).findViewById(R.id.error_reflash));
        assertNull(Steps.waitFor(OrderRes.class).findViewById(R.id.order_res_reorder));
        Steps.network(true);
        Steps.click(Host.top().findViewById(R.id.error_reflash));
        OrderRes res = Steps.waitFor(OrderRes.class);
        // res is the screen reloaded while online. Reordering offline must toast and stay on
        // OrderRes, and only with the network back does it reach Work_info.
        Steps.network(false);
        Steps.click(res.findViewById(R.id.order_res_reorder));
        assertEquals("当前网络不可用", Steps.toast("当前网络不可用"));
        assertTrue(Host.top() instanceof OrderRes);
        Steps.network(true);
        Steps.click(res.findViewById(R.id.order_res_reorder));
        assertNotNull(Steps.workInfo());
    }
}

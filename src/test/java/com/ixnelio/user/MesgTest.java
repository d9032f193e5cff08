/*
 * Checks the Messages tab for notices loaded onto the test server. It covers listing with the
 * newest first, the empty state, swipe refresh and the retry after a failed request. notice builds
 * a one-notice JSON document for Steps.server().load, which each test calls once per notice. Here
 * swipe fires the refresh listener without waiting, so each test polls for the end of refreshing
 * itself.
 */
package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnelio.user.activity.IndexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.Arrays;

import apphost.AppRunner;
import apphost.Host;

/** Job 18: the Messages tab, its empty state and swipe refresh. */
@RunWith(AppRunner.class)
public class MesgTest {
    private static String notice(String phone, String time, String text) {
        // Values are inserted without escaping, so they must not contain double quotes or
        // backslashes.
        return "{\"notices\":[{\"u_phone\":\"" + phone + "\",\"n_cptime\":\"" + time + "\",\"n_text\":\"" + text + "\"}]}";
    }

    private static void swipe(View srl) throws Exception {
        // Reads SwipeRefreshLayout's private mListener by reflection and calls it directly, as a
        // user swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
    }

    @Test
    public void listsTimeAndTextAndRefreshShowsNewNotice() throws Exception {
        String phone = Steps.newUser();
        Steps.server().load(notice(phone, "2024-04-28 10:00:00", "您的订单已提交"));
        Steps.server().load(notice(phone, "2024-04-29 11:00:00", "工人已抢单"));
        IndexActivity index = Steps.loggedIn(phone);
        Steps.click(index.findViewById(R.id.index_rg_msg));
        ListView lv = index.findViewById(R.id.mesg_lv);
        Host.runUntil(20000, () -> lv.getChildCount() == 2);
        // Each row gives its time and then its text, and the later notice comes first even though
        // it was loaded second.
        assertEquals(Arrays.asList("2024-04-29 11:00:00", "工人已抢单", "2024-04-28 10:00:00", "您的订单已提交"), Host.texts(lv));
        Steps.server().load(notice(phone, "2024-04-30 09:00:00", "施工结束"));
        // The list's parent is the SwipeRefreshLayout.
        swipe((View) lv.getParent());
        assertTrue(Host.runUntil(20000, () -> lv.getChildCount() == 3));
        // The notice added before the refresh goes to the top of the list.
        assertEquals(Arrays.asList("2024-04-30 09:00:00", "施工结束"), Host.texts(lv).subList(0, 2));
    }

    @Test
    public void noMessagesShowsTextAndRefreshKeepsIt() throws Exception {
        IndexActivity index = Steps.loggedIn(Steps.newUser());
        Steps.click(index.findViewById(R.id.index_rg_msg));
        assertEquals("此用户无消息！", Steps.toast("此用户无消息！"));
        TextView none = index.findViewById(R.id.mesg_msg);
        assertTrue(none.isShown());
        assertEquals("暂无消息", none.getText().toString());
        SwipeRefreshLayout srl = (SwipeRefreshLayout) index.findViewById(R.id.mesg_lv).getParent();
        swipe(srl);
        // Refreshing is on right after the swipe and must turn off once the empty reply arrives.
        assertTrue(srl.isRefreshing());
        assertTrue(Host.runUntil(20000, () -> !srl.isRefreshing()));
        assertTrue(none.isShown());

        index.pager.setCurrentItem(0, false);
        index.pager.setCurrentItem(2, false); // Messages is made again and asks again
        // Leaves while the rebuilt tab's request is still in flight.
        Steps.leave(index);
    }

    @Test
    public void failedRequestShowsRetryThatReloads() throws Exception {
        String phone = Steps.newUser();
        Steps.server().load(notice(phone, "2024-04-28 10:00:00", "您的订单已提交"));
        IndexActivity index = Steps.loggedIn(phone);
        Steps.server().fail("/api/v1.0/userNews/");
        try {
            Steps.click(index.findViewById(R.id.index_rg_msg));
            View error = index.findViewById(R.id.mesg_ll_error), srl = (View) index.findViewById(R.id.mesg_lv).getParent();
            assertTrue(Host.runUntil(20000, error::isShown));
            // The loading gif in the layout's parent is hidden once the error view shows.
            assertEquals(View.GONE, ((View) srl.getParent()).findViewById(R.id.gifview).getVisibility());
            // A refresh while the path still fails must still end the refreshing state.
            swipe(srl);
            assertTrue(Host.runUntil(20000, () -> !((SwipeRefreshLayout) srl).isRefreshing()));
            Steps.server().fail(null);
            // With the failure cleared, the retry button loads the seeded notice.
            Steps.click(error.findViewById(R.id.error_reflash));
            assertTrue(Host.runUntil(20000, () -> Host.texts(srl).contains("您的订单已提交")));
        } finally {
            Steps.server().fail(null);
        }
    }
}

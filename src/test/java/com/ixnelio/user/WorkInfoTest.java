package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnelio.user.activity.Construction_info;
import com.ixnelio.user.activity.OrderRes;
import com.ixnelio.user.activity.ProcessMethod;
import com.ixnelio.user.activity.Work_info;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apphost.AppRunner;
import apphost.Host;

/** Jobs 9 and 11: worker kinds and prices, booking, the foreman call, the load retry, the process page. */
@RunWith(AppRunner.class)
public class WorkInfoTest {
    /**
     * Flattens the current page of the yw_pager adapter into its visible texts; the current
     * fragment's view must already exist, because Host.texts dereferences it.
     */
    private static List<String> prices(Work_info work) {
        ViewPager yw = work.findViewById(R.id.yw_pager);
        return Host.texts(((FragmentPagerAdapter) yw.getAdapter()).getItem(yw.getCurrentItem()).getView());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Asks the server for the orders stored under the token now saved in "config", so a token
     * change between booking and this call changes what comes back.
     */
    private static JSONArray orders() throws Exception {
        return Steps.api("back/" + Steps.prefs("config", "token")).getJSONArray("data");
    }

    @Test
    public void projectThenKindsAndPricesThenBookingReachesTheServer() throws Exception {
        Steps.click(Steps.loggedIn(Steps.newUser()).findViewById(R.id.fragment_bt));
        Construction_info info = Steps.waitFor(Construction_info.class);
        View addr = info.findViewById(R.id.activity_construction_info_tv_addr);
        // Retries the tap on each looper step, for up to 20 seconds of real time, until
        // Steps.dialog() returns a dialog.
        Host.runUntil(20000, () -> { addr.performClick(); return Steps.dialog() != null; });
        for (int i = 0; i < 3; i++) {
            ((ListView) Steps.dialog().findViewById(R.id.tv_lv)).performItemClick(null, 0, 0);
            // A condition that is always false turns runUntil into a plain 300 ms wait, giving the
            // dialog time to refill before the next first-row pick.
            Host.runUntil(300, () -> false);
        }
        Steps.type(info.findViewById(R.id.activity_construction_info_tv_address), "科技路1号");
        Steps.click(info.findViewById(R.id.activity_construction_info_tv_ontime));
        Dialog date = Steps.dialog();
        ArrayList<View> days = new ArrayList<>();
        date.getWindow().getDecorView().findViewsWithText(days, "15", View.FIND_VIEWS_WITH_TEXT);
        Steps.click(days.get(0));
        Steps.click(((AlertDialog) date).getButton(AlertDialog.BUTTON_POSITIVE));
        Steps.click(info.findViewById(R.id.activity_construction_info_bt_next));
        Work_info work = Steps.workInfo();
        assertEquals(Arrays.asList("拆除工", "水电工", "木工", "瓦工", "油漆工", "安装工", "维修工", "工长"),
                Host.texts(work.findViewById(R.id.tabs)));
        // The pager has one page per tab, so both counts are eight.
        assertEquals(8, ((ViewPager) work.findViewById(R.id.activity_work_info_pager)).getAdapter().getCount());
        assertEquals("拆除工预约", text(work.findViewById(R.id.activity_work_info_Handler)));
        // Before any tab is chosen, the handler and the price page show kind 0.
        assertEquals(Arrays.asList("1.拆墙", "60元/平方米", "2.铲墙皮", "8元/平方米"), prices(work));
        // Selecting index 3 moves the handler label and the price page together.
        Steps.kind(work, 3);
        assertEquals("瓦工预约", text(work.findViewById(R.id.activity_work_info_Handler)));
        assertEquals(Arrays.asList("1.地砖铺贴", "50元/平方米", "2.墙砖铺贴", "55元/平方米"), prices(work));
        Steps.book(work, 3);
        assertNotNull(Steps.waitFor(OrderRes.class));
        JSONArray orders = orders();
        JSONObject order = orders.getJSONObject(0);
        // The user is new, so exactly one order exists, and booking index 3 is stored with the
        // letter "c".
        assertEquals(1, orders.length());
        assertEquals("抢单中", order.getString("status"));
        assertEquals("c", order.getString("o_w_kind"));
    }

    @Test
    public void bookingSendsTheLetterOfTheKindsTitle() throws Exception {
        Work_info work = Steps.toWorkInfo(Steps.newUser());
        // Books indexes 0, 2 and 6 in turn; each reorder tap leads to a new Work_info, so work is
        // fetched again before the next booking.
        for (int kind : new int[] {0, 2, 6}) {
            Steps.book(work, kind);
            Steps.click(Steps.waitFor(OrderRes.class).findViewById(R.id.order_res_reorder));
            work = Steps.workInfo();
        }
        JSONArray orders = orders();
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < orders.length(); i++) {
            letters.add(orders.getJSONObject(i).getString("o_w_kind"));
        }
        // Sorting makes the check independent of the order in which the server lists the orders.
        letters.sort(null);
        assertEquals(Arrays.asList("b", "f", "h"), letters);
    }

    @Test
    public void foremanOffersACallAndSendsNoOrder() {
        Work_info work = Steps.toWorkInfo(Steps.newUser());
        // Index 7, the last tab, opens a call dialog instead of booking.
        Steps.book(work, 7);
        Dialog call = Steps.dialog();
        assertEquals("029-55500000", text(call.findViewById(R.id.dialog_phone)));
        Steps.click(call.findViewById(R.id.dialog_call));
        // Without CALL_PHONE granted, the call tap starts nothing and the dialog stays open.
        assertTrue(Host.others.isEmpty() && call.isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Steps.click(call.findViewById(R.id.dialog_call));
        // Once the permission is granted, the dial intent carries the number without its dash;
        // Host keeps intents without a component in others rather than starting them.
        assertEquals("tel:02955500000", Host.others.get(0).getData().toString());
        assertTrue(Host.top() instanceof Work_info);
        // Expects the server's answer code for this user's orders to be "109" after the foreman
        // path.
        assertEquals("109", Steps.api("back/" + Steps.prefs("config", "token")).optString("code"));
    }

    @Test
    public void failedLoadShowsRetryAndNoNetworkStopsBooking() {
        Construction_info info = Steps.project(Steps.newUser());
        ProxySelector proxies = ProxySelector.getDefault();
        // While this selector is installed, any connection that consults the default selector
        // fails, because select throws.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                throw new IllegalStateException("网络不可用");
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            Steps.click(info.findViewById(R.id.activity_construction_info_bt_next));
            assertTrue(Host.runUntil(20000, () -> Host.top() instanceof Work_info
                    && Host.top().findViewById(R.id.error_reflash) != null));
        } finally {
            // Restoring the selector in finally lets the retry below, and later tests, reach the
            // server even when the assertion fails.
            ProxySelector.setDefault(proxies);
        }
        Steps.click(Host.top().findViewById(R.id.error_reflash));
        Work_info work = Steps.workInfo();
        assertEquals(8, Host.texts(work.findViewById(R.id.tabs)).size());
        // With the network reported off, tapping the handler gives the toast and opens no dialog.
        Steps.network(false);
        Steps.click(work.findViewById(R.id.activity_work_info_Handler));
        assertEquals("当前网络不可用", Steps.toast("当前网络不可用"));
        assertNull(Steps.dialog());
    }

    @Test
    public void processPageLoadsTheServersHtmlAndBackReturns() throws Exception {
        Steps.click(Steps.toWorkInfo(Steps.newUser()).findViewById(R.id.activity_work_info_gygf));
        ProcessMethod page = Steps.waitFor(ProcessMethod.class);
        // The shadow records the URL the WebView was asked to load without fetching it, so the
        // next lines fetch it directly.
        String url = shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadedUrl();
        assertEquals("http://www.service.example/server_api/html/index.html", url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("工艺规范"));
        }
        // The back tap finishes the page; Host.follow destroys it and resumes Work_info.
        Steps.click(page.findViewById(R.id.gygf_back));
        assertNotNull(Steps.workInfo());
    }

    @Test
    public void bookingWithAnEmptyOrStaleTokenGetsANewOne() {
        Work_info work = Steps.toWorkInfo(Steps.newUser());
        // The first booking runs with no saved token and the second with the stale value "bogus";
        // each still has to reach OrderRes.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().remove("token").apply();
        Steps.book(work, 0);
        OrderRes res = Steps.waitFor(OrderRes.class);
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putString("token", "bogus").apply();
        Steps.click(res.findViewById(R.id.order_res_reorder));
        Steps.book(Steps.workInfo(), 0);
        assertNotNull(Steps.waitFor(OrderRes.class));
    }
}

package com.ixnelio.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.ixnelio.user.activity.Construction_info;
import com.ixnelio.user.activity.IndexActivity;
import com.ixnelio.user.activity.Work_info;
import com.ixnelio.user.activity.LoginActivity;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import apphost.Host;
import stubserver.StubServer;

/** What a user does, through the host: each step lets the app run until its replies are in. */
public final class Steps {
    private static long next = System.currentTimeMillis() % 100000000L;

    private Steps() {
    }

    public static StubServer server() {
        return StubServer.start(null);
    }

    /** A phone number no other test uses, registered on the server with password 123456. */
    public static String newUser() {
        String phone = "13" + String.format("%09d", next++);
        server().load("{\"users\":[{\"u_phone\":\"" + phone + "\",\"u_password\":\"123456\"}]}");
        return phone;
    }

    /** A phone number no other test uses, not registered. */
    public static String newPhone() {
        return "15" + String.format("%09d", next++);
    }

    /** A user who has seen the guide and saved nothing: the launcher leads to LoginActivity. */
    public static LoginActivity loginScreen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("showing", 0).edit().putBoolean("isShowing", true).apply();
        Host.launch();
        return waitFor(LoginActivity.class);
    }

    /** Waits for a code button's countdown to start, then lets its 60 s run out; false if it never started. */
    public static boolean countdown(TextView button) {
        boolean started = Host.runUntil(20000, () -> button.getText().toString().startsWith("60"));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        return started;
    }

    /** A user who has logged in before (phone, password, id saved): the launcher logs in by itself. */
    public static IndexActivity loggedIn(String phone) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("showing", 0).edit().putBoolean("isShowing", true).apply();
        app.getSharedPreferences("config", 0).edit().putString("u_phone", phone).putString("pwd", "123456")
                .putString("phone", phone).putString("id", api("user/" + phone + "/123456").optJSONArray("data")
                        .optJSONObject(0).optString("u_id")).apply();
        Host.launch();
        return Host.waitFor(IndexActivity.class, 20000);
    }

    /** Gives the server orders of this user, each its JSON fields without braces and with ' for ". */
    public static void orders(String phone, String... orders) {
        StringBuilder json = new StringBuilder();
        for (String o : orders) {
            json.append(json.length() == 0 ? "" : ",").append("{'u_phone':'").append(phone).append("',").append(o).append('}');
        }
        server().load(("{'orders':[" + json + "]}").replace('\'', '"'));
    }

    /** Opens the Orders tab and scrolls its list to the row of this order; null when it has none. */
    public static View orderRow(Activity index, String cod) {
        click(index.findViewById(R.id.index_rg_indent));
        ListView list = index.findViewById(R.id.indent_info_lv);
        Host.runUntil(20000, () -> list.getChildCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            Host.runUntil(100, () -> false);
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            if (row != null && Host.texts(row).contains("订单：" + cod)) {
                return row;
            }
        }
        return null;
    }

    public static String prefs(String name, String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0).getString(key, null);
    }

    public static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static void type(EditText field, String text) {
        field.requestFocus();
        shadowOf(Host.top()).setCurrentFocus(field);
        field.setText(text);
    }

    /** Closes the screen, then lets the replies still on their way come in. */
    public static void leave(Activity screen) {
        screen.finish();
        Host.follow();
        Host.runUntil(3000, () -> false);
    }

    /** Runs the steps while the server offers version 2.0 of the app. */
    public static void newerVersion(Runnable steps) {
        server().setVersion(2, "2.0", "/server_api/apk/app.apk");
        try {
            steps.run();
        } finally {
            server().setVersion(1, "1.0", "/server_api/apk/app.apk");
        }
    }

    /** Taps a view, then lets the app run for a moment. */
    public static void click(View view) {
        view.performClick();
        Host.runUntil(300, () -> false);
    }

    /** Lets the app run until a toast with this text shows; returns the latest toast. */
    public static String toast(String expected) {
        Host.runUntil(20000, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static <T extends Activity> T waitFor(Class<T> cls) {
        return Host.waitFor(cls, 20000);
    }

    /** The server's reply to GET /api/v1.0/{path}. */
    public static JSONObject api(String path) {
        try (InputStream in = new URL("https://www.service.example/api/v1.0/" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the phone reports a connected network. */
    public static void network(boolean on) {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Home → 找工人 with the project typed in. */
    public static Construction_info project(String phone) {
        click(loggedIn(phone).findViewById(R.id.fragment_bt));
        Construction_info info = waitFor(Construction_info.class);
        type(info.findViewById(R.id.activity_construction_info_tv_addr), "陕西省/西安市/雁塔区");
        type(info.findViewById(R.id.activity_construction_info_tv_address), "科技路1号");
        type(info.findViewById(R.id.activity_construction_info_tv_ontime), "2030-1-15");
        return info;
    }

    /** The project, then 下一步: Work_info with its kinds and prices loaded. */
    public static Work_info toWorkInfo(String phone) {
        click(project(phone).findViewById(R.id.activity_construction_info_bt_next));
        return workInfo();
    }

    /** Waits for Work_info on top with both of its loads shown. */
    public static Work_info workInfo() {
        Host.runUntil(20000, () -> Host.top() instanceof Work_info && Host.top().findViewById(R.id.yw_pager) != null
                && ((ViewPager) Host.top().findViewById(R.id.yw_pager)).getAdapter() != null);
        return (Work_info) Host.top();
    }

    /** Taps the kind's tab and draws frames (Robolectric draws none) until its pages settle. */
    public static void kind(Work_info work, int kind) {
        click(((ViewGroup) ((ViewGroup) work.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(kind));
        View screen = work.getWindow().getDecorView();
        Host.runUntil(5000, () -> {
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            return ((ViewPager) work.findViewById(R.id.yw_pager)).getCurrentItem() == kind;
        });
    }

    /** Taps the kind's tab, 预约 and 确认预约. */
    public static void book(Work_info work, int kind) {
        kind(work, kind);
        click(work.findViewById(R.id.activity_work_info_Handler));
        click(dialog().findViewById(R.id.dialog_yuyue));
    }
}

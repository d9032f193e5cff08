package com.ixnelio.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixnelio.user.activity.IndexActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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

    /** A user who has seen the guide and saved phone and password: the launcher logs in by itself. */
    public static IndexActivity loggedIn(String phone) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("showing", 0).edit().putBoolean("isShowing", true).apply();
        app.getSharedPreferences("config", 0).edit().putString("u_phone", phone)
                .putString("pwd", "123456").putString("phone", phone).apply();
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
        field.setText(text);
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
}

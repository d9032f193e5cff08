/*
 * Checks the login screen in three ways. A good login must store the user in the config
 * preferences, start the service and open the index. The field checks and the wrong-password and
 * unregistered replies must show their toasts. A password with URL-reserved characters must log in
 * on retry after a network failure. Each test types into the fields, clicks the login button, and
 * then reads toasts or the config preferences.
 */
package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.ixnelio.user.activity.IndexActivity;
import com.ixnelio.user.activity.LoginActivity;
import com.ixnelio.user.service.AiRenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apphost.AppRunner;
import apphost.Host;

/** Job 3: logging in, its field checks and the server's 103 and 102 replies. */
@RunWith(AppRunner.class)
public class LoginTest {
    @Test
    public void loginSavesUserStartsServiceAndOpensIndexOnToken() {
        String phone = Steps.newUser();
        LoginActivity login = Steps.loginScreen();
        Steps.type(login.findViewById(R.id.login_phone), phone);
        Steps.type(login.findViewById(R.id.login_pwd), "123456");
        Steps.click(login.findViewById(R.id.login_login));
        assertNotNull(Steps.waitFor(IndexActivity.class));
        // The login screen is destroyed once the index is open.
        assertTrue(login.isDestroyed());
        assertEquals(phone, Steps.prefs("config", "u_phone"));
        assertEquals(phone, Steps.prefs("config", "phone"));
        assertEquals("123456", Steps.prefs("config", "pwd"));
        assertFalse(Steps.prefs("config", "id").isEmpty());
        assertFalse(Steps.prefs("config", "token").isEmpty());
        assertTrue(Host.services.containsKey(AiRenService.class.getName()));
    }

    @Test
    public void fieldChecksThen103ClearsPasswordAnd102ClearsPhone() {
        String phone = Steps.newUser();
        LoginActivity login = Steps.loginScreen();
        EditText ph = login.findViewById(R.id.login_phone), pw = login.findViewById(R.id.login_pwd);
        View go = login.findViewById(R.id.login_login);
        Steps.click(login.findViewById(R.id.login_rl));
        // Each case is a phone, a password and the expected toast, and a phone of ten digits is
        // refused as invalid.
        String[][] cases = {{"", "123456", "手机号不能为空"}, {"1380000000", "123456", "手机号不合法"}, {phone, "", "密码不能为空"}};
        for (String[] c : cases) {
            Steps.type(ph, c[0]);
            Steps.type(pw, c[1]);
            Steps.click(go);
            // These checks fail before any request is sent, so the latest toast can be read at
            // once.
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        Steps.type(pw, "654321");
        Steps.click(go);
        // A wrong password clears only the password field and keeps the phone.
        assertEquals("密码错误", Steps.toast("密码错误"));
        assertEquals("", pw.getText().toString());
        assertEquals(phone, ph.getText().toString());
        Steps.type(ph, Steps.newPhone());
        Steps.type(pw, "123456");
        Steps.click(go);
        // An unregistered phone clears the phone and keeps the password, and the screen stays on
        // top.
        assertEquals("该手机号未注册", Steps.toast("该手机号未注册"));
        assertEquals("", ph.getText().toString());
        assertEquals("123456", pw.getText().toString());
        assertSame(login, Host.top());
    }

    @Test
    public void failedLoginCanBeRetriedWithReservedCharactersAndKeepsReplyToken() {
        // The password holds ?, # and %, which must survive the request encoding to match the user
        // stored on the server.
        String phone = Steps.newPhone(), pwd = "a?b#1%2";
        Steps.server().load("{\"users\":[{\"u_phone\":\"" + phone + "\",\"u_password\":\"" + pwd + "\"}]}");
        LoginActivity login = Steps.loginScreen();
        View go = login.findViewById(R.id.login_login);
        Steps.type(login.findViewById(R.id.login_phone), phone);
        Steps.type(login.findViewById(R.id.login_pwd), pwd);
        try {
            Steps.server().fail("/api/v1.0/user/");
            Steps.click(go);
            assertEquals("当前网络不可用", Steps.toast("当前网络不可用"));
            // The button stays clickable after the failure, so the same login can be tried again.
            assertTrue(go.isClickable());
        } finally {
            Steps.server().fail(null);
        }
        Steps.click(go);
        assertNotNull(Steps.waitFor(IndexActivity.class));
        String token = Steps.prefs("config", "token");
        SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
        config.edit().remove("pwd").apply();
        login = Steps.loginScreen();
        config.edit().putString("ws_host", " ").apply(); // no socket, so no token of its own
        Steps.type(login.findViewById(R.id.login_pwd), pwd);
        Steps.click(login.findViewById(R.id.login_login));
        // Waits until pwd is stored again, which marks the second login as done.
        assertTrue(Host.runUntil(20000, () -> Steps.prefs("config", "pwd") != null));
        // With no socket, the stored token after the second login can only come from the login
        // reply, and it must equal the first.
        assertEquals(token, Steps.prefs("config", "token"));
    }
}

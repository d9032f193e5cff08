/*
 * Opens the register screen from login and runs it against the stub server. The tests cover asking
 * for an SMS code, the 60-second countdown on the code button, the local form checks, and the
 * server's replies for a wrong code and an already registered phone. readAndBack opens the
 * agreement screen from a given view and checks that coming back ticks the agreement box and
 * leaves the same register screen on top. Failures injected on the code and user paths must toast
 * and keep both buttons usable.
 */
package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixnelio.user.activity.IndexActivity;
import com.ixnelio.user.activity.LoginActivity;
import com.ixnelio.user.activity.ReadActivity;
import com.ixnelio.user.activity.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import apphost.AppRunner;
import apphost.Host;

/** Job 4: registering with an SMS code, the agreement screen, the form checks and the 105/106 replies. */
@RunWith(AppRunner.class)
public class RegisterTest {
    private static RegisterActivity open() {
        Steps.click(Steps.loginScreen().findViewById(R.id.login_register));
        return Steps.waitFor(RegisterActivity.class);
    }

    /**
     * Any view that opens ReadActivity works here; the tests pass both the read link and the
     * agreement checkbox.
     */
    private static void readAndBack(View opener, RegisterActivity reg) {
        Steps.click(opener);
        Steps.click(Steps.waitFor(ReadActivity.class).findViewById(R.id.read_back));
        assertSame(reg, Host.top());
        assertTrue(((CheckBox) reg.findViewById(R.id.register_readed)).isChecked());
    }

    @Test
    public void registersWithSmsCodeAfterCountdownAndLogsIn() {
        // A 17-character password, which the length checks below accept, while 18 characters is
        // refused.
        String phone = Steps.newPhone(), pwd = "12345678901234567";
        RegisterActivity reg = open();
        readAndBack(reg.findViewById(R.id.register_read), reg);
        Steps.type(reg.findViewById(R.id.register_phone), phone);
        Button code = reg.findViewById(R.id.register_verify_btn);
        Steps.click(code);
        assertEquals("请查收短信验证码", Steps.toast("请查收短信验证码"));
        // Once the code is sent, the button text starts at 60 and the button stops being
        // clickable.
        assertTrue(Host.runUntil(3000, () -> "60秒后重新获取".equals(code.getText().toString())));
        assertFalse(code.isClickable());
        // Each idled second of the main looper must lower the count by one, from 59 down to 1; one
        // more second restores the button text and makes it clickable.
        for (int left = 59; left > 0; left--) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(left + "秒后重新获取", code.getText().toString());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("获取验证码", code.getText().toString());
        assertTrue(code.isClickable());
        // The code comes from the stub server's record of the last code it sent to this phone.
        Steps.type(reg.findViewById(R.id.register_verify), Steps.server().lastCode(phone));
        Steps.type(reg.findViewById(R.id.register_pwd), pwd);
        Steps.type(reg.findViewById(R.id.register_difpwd), pwd);
        Steps.click(reg.findViewById(R.id.register_btn));
        // Success returns to LoginActivity, where the new phone and password must log in.
        assertEquals("注册成功", Steps.toast("注册成功"));
        LoginActivity login = Steps.waitFor(LoginActivity.class);
        Steps.type(login.findViewById(R.id.login_phone), phone);
        Steps.type(login.findViewById(R.id.login_pwd), pwd);
        Steps.click(login.findViewById(R.id.login_login));
        assertNotNull(Steps.waitFor(IndexActivity.class));
    }

    @Test
    public void codeAndFormChecksThen105And106() {
        String phone = Steps.newPhone();
        RegisterActivity reg = open();
        EditText ph = reg.findViewById(R.id.register_phone), verify = reg.findViewById(R.id.register_verify);
        EditText pwd = reg.findViewById(R.id.register_pwd), dif = reg.findViewById(R.id.register_difpwd);
        Button code = reg.findViewById(R.id.register_verify_btn), go = reg.findViewById(R.id.register_btn);
        Steps.click(reg.findViewById(R.id.regist_rl));
        Steps.click(code);
        // These checks need no server reply, so the latest toast is read at once without waiting.
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        // Ten digits, one short of the 11-digit numbers from newPhone, gives the length error.
        Steps.type(ph, "1380000000");
        Steps.click(code);
        assertEquals("手机号位数不正确", ShadowToast.getTextOfLatestToast());
        Steps.type(ph, phone);
        // Submitting before any code has been requested is refused.
        Steps.click(go);
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
        // Each case requests a fresh code and lets its countdown run out, then submits. 5
        // characters is too short, 18 too long, and mismatched entries are caught. A valid pair
        // fails only because the agreement is not yet accepted.
        String[][] cases = {{"12345", "12345", "密码过短"}, {"123456789012345678", "123456789012345678", "密码过长"},
                {"123456", "1234567", "两次密码不一致"}, {"123456", "123456", "请阅读并接受《用户协议》"}};
        for (String[] c : cases) {
            Steps.click(code);
            assertTrue(Steps.countdown(code));
            Steps.type(verify, Steps.server().lastCode(phone));
            Steps.type(pwd, c[0]);
            Steps.type(dif, c[1]);
            Steps.click(go);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        readAndBack(reg.findViewById(R.id.register_readed), reg);
        // With the agreement accepted, a wrong code gets the server's refusal, and the code field
        // is cleared.
        Steps.type(verify, "12345");
        Steps.click(go);
        assertEquals("验证码错误", Steps.toast("验证码错误"));
        assertEquals("", verify.getText().toString());
        // For a registered phone, the code request is refused and the button stays clickable.
        Steps.type(ph, Steps.newUser());
        Steps.click(code);
        assertEquals("该手机号已被注册", Steps.toast("该手机号已被注册"));
        assertTrue(code.isClickable());
        // Submitting for the registered phone clears the phone field, keeps the registered toast
        // and stays on the same screen.
        Steps.type(verify, "12345");
        Steps.click(go);
        assertTrue(Host.runUntil(20000, () -> ph.getText().length() == 0));
        assertEquals("该手机号已被注册", ShadowToast.getTextOfLatestToast());
        assertSame(reg, Host.top());
    }

    @Test
    public void failedCodeOrRegisterRequestLeavesButtonsWorking() {
        String phone = Steps.newPhone();
        RegisterActivity reg = open();
        Button code = reg.findViewById(R.id.register_verify_btn), go = reg.findViewById(R.id.register_btn);
        readAndBack(reg.findViewById(R.id.register_read), reg);
        Steps.type(reg.findViewById(R.id.register_phone), phone);
        try {
            // The code request fails first: the toast must appear and the button must stay
            // clickable.
            Steps.server().fail("/api/v1.0/identifying/");
            Steps.click(code);
            assertEquals("当前网络不可用", Steps.toast("当前网络不可用"));
            assertTrue(code.isClickable());
            Steps.server().fail(null);
            Steps.click(code);
            assertEquals("请查收短信验证码", Steps.toast("请查收短信验证码"));
            Steps.type(reg.findViewById(R.id.register_verify), Steps.server().lastCode(phone));
            Steps.type(reg.findViewById(R.id.register_pwd), "123456");
            Steps.type(reg.findViewById(R.id.register_difpwd), "123456");
            // After the register request fails, the button still works, but the screen no longer
            // holds the requested code, so a second tap asks for a code first.
            Steps.server().fail("/api/v1.0/user/");
            Steps.click(go);
            assertEquals("当前网络不可用", Steps.toast("当前网络不可用"));
            Steps.click(go);
            assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
        } finally {
            // The failure path is cleared in finally so later steps and tests reach the server.
            Steps.server().fail(null);
        }
    }
}

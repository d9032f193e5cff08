/*
 * Opens the password reset screen from login and drives it against the stub server. The first test
 * toggles the show-password box, which must switch both password fields between plain and hidden
 * text. It then requests a code, sets a new password and logs in with it. The second test checks
 * an unregistered phone, a mismatched pair and a wrong code, and that the same screen stays on top
 * at the end.
 */
package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixnelio.user.activity.IndexActivity;
import com.ixnelio.user.activity.LoginActivity;
import com.ixnelio.user.activity.RepwdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import apphost.AppRunner;
import apphost.Host;

/** Job 5: resetting the password with an SMS code, the show-password box and the 104/105 replies. */
@RunWith(AppRunner.class)
public class RepwdTest {
    private static RepwdActivity open() {
        Steps.click(Steps.loginScreen().findViewById(R.id.login_repwd));
        return Steps.waitFor(RepwdActivity.class);
    }

    @Test
    public void resetsPasswordWithSmsCodeAndLogsInWithIt() {
        String phone = Steps.newUser();
        RepwdActivity re = open();
        EditText pwd = re.findViewById(R.id.repwd_pwd), def = re.findViewById(R.id.repwd_defpwd);
        CheckBox show = re.findViewById(R.id.repwd_chk);
        // The box starts unchecked: one tap shows both fields as plain text, and a second tap
        // hides them again.
        Steps.click(show);
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertTrue(def.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        Steps.click(show);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertTrue(def.getTransformationMethod() instanceof PasswordTransformationMethod);
        Steps.type(re.findViewById(R.id.repwd_phone), phone);
        Button code = re.findViewById(R.id.repwd_verify_btn);
        Steps.click(code);
        assertEquals("请查收短信验证码", Steps.toast("请查收短信验证码"));
        // The countdown must start before the code is typed; Steps.countdown also idles past the
        // full 60 s.
        assertTrue(Steps.countdown(code));
        Steps.type(re.findViewById(R.id.repwd_verify), Steps.server().lastCode(phone));
        Steps.type(pwd, "654321");
        Steps.type(def, "654321");
        Steps.click(re.findViewById(R.id.repwd_definite_btn));
        // Success leads to LoginActivity, where only the new password 654321 is tried.
        assertEquals("修改成功", Steps.toast("修改成功"));
        LoginActivity login = Steps.waitFor(LoginActivity.class);
        Steps.type(login.findViewById(R.id.login_phone), phone);
        Steps.type(login.findViewById(R.id.login_pwd), "654321");
        Steps.click(login.findViewById(R.id.login_login));
        assertNotNull(Steps.waitFor(IndexActivity.class));
    }

    @Test
    public void unregisteredPhoneGets104AndWrongCodeGets105() {
        RepwdActivity re = open();
        EditText ph = re.findViewById(R.id.repwd_phone), verify = re.findViewById(R.id.repwd_verify);
        Button code = re.findViewById(R.id.repwd_verify_btn);
        Steps.click(re.findViewById(R.id.repwd_rl));
        Steps.type(ph, Steps.newPhone());
        Steps.click(code);
        // An unregistered phone is refused with no countdown: the button keeps its text and stays
        // clickable.
        assertEquals("该手机号未注册", Steps.toast("该手机号未注册"));
        assertTrue(code.isClickable());
        assertEquals("获取验证码", code.getText().toString());
        Steps.type(ph, Steps.newUser());
        Steps.click(code);
        assertTrue(Steps.countdown(code));
        // A wrong code with a mismatched pair is caught by the mismatch check first. Only once the
        // pair matches is the code rejected, and that clears the code field.
        Steps.type(verify, "12345");
        Steps.type(re.findViewById(R.id.repwd_pwd), "654321");
        Steps.type(re.findViewById(R.id.repwd_defpwd), "65432");
        Steps.click(re.findViewById(R.id.repwd_definite_btn));
        assertEquals("两次密码不一致", Steps.toast("两次密码不一致"));
        Steps.type(re.findViewById(R.id.repwd_defpwd), "654321");
        Steps.click(re.findViewById(R.id.repwd_definite_btn));
        assertEquals("验证码错误", Steps.toast("验证码错误"));
        assertEquals("", verify.getText().toString());
        assertSame(re, Host.top());
    }
}

/*
 * Launches the app from scratch under different saved preferences and follows where it goes. With
 * no isShowing flag the guide opens, its go button shows only on the last of five pages, and
 * leaving the guide sets the flag. With the flag set, the splash screen shows the version and logs
 * in on its own when the saved phone and password match the server; otherwise it opens login. A
 * password with URL-reserved characters must still work, and finishing the splash early must open
 * nothing.
 */
package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixnelio.user.activity.IndexActivity;
import com.ixnelio.user.activity.IndexSplish;
import com.ixnelio.user.activity.LoginActivity;
import com.ixnelio.user.activity.Splish;
import com.ixnelio.user.service.AiRenService;
import com.ixnelio.user.view.FlySplish;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import apphost.AppRunner;
import apphost.Host;

/** Jobs 1 and 2: the first-run guide, the splash screen and its automatic login. */
@RunWith(AppRunner.class)
public class StartTest {
    @Test
    public void guideShowsGoOnLastPageAndOpensLogin() {
        Host.launch();
        IndexSplish guide = Steps.waitFor(IndexSplish.class);
        // The pager is the first child of the FlySplish view; the guide has 5 pages, indexes 0 to
        // 4.
        ViewPager pages = (ViewPager) ((FlySplish) guide.findViewById(R.id.flySplish)).getChildAt(0);
        View go = guide.findViewById(R.id.go);
        assertEquals(5, pages.getAdapter().getCount());
        pages.setCurrentItem(3);
        // Index 3 is the fourth page, where go must not be visible; it turns visible on index 4.
        assertTrue(go.getVisibility() != View.VISIBLE);
        pages.setCurrentItem(4);
        assertEquals(View.VISIBLE, go.getVisibility());
        Steps.click(go);
        assertNotNull(Steps.waitFor(LoginActivity.class));
        // Leaving the guide stores isShowing, which the other tests set by hand to skip the guide.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("showing", Context.MODE_PRIVATE)
                .getBoolean("isShowing", false));
    }

    @Test
    public void splashShowsVersionThenLogsInWithSavedPhoneAndPassword() {
        String phone = Steps.newUser();
        // Setting isShowing skips the guide; the saved phone and password feed the automatic
        // login.
        RuntimeEnvironment.getApplication().getSharedPreferences("showing", 0).edit().putBoolean("isShowing", true).apply();
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putString("u_phone", phone)
                .putString("pwd", "123456").putString("phone", phone).apply();
        Splish splish = (Splish) Host.launch();
        assertEquals("版本：1.0", ((TextView) splish.findViewById(R.id.version_name)).getText().toString());
        assertNotNull(Steps.waitFor(IndexActivity.class));
        assertTrue(Host.services.containsKey(AiRenService.class.getName()));
        // Logging in also starts the service and stores a non-empty token.
        assertTrue(Steps.prefs("config", "token").length() > 0);
    }

    @Test
    public void splashWithWrongSavedPasswordOrUnknownPhoneGoesToLogin() {
        String phone = Steps.newUser();
        RuntimeEnvironment.getApplication().getSharedPreferences("showing", 0).edit().putBoolean("isShowing", true).apply();
        // Only u_phone and a wrong password are saved; the launch must end on login with the
        // password error toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putString("u_phone", phone)
                .putString("pwd", "654321").apply();
        Host.launch();
        assertNotNull(Steps.waitFor(LoginActivity.class));
        assertEquals("密码错误", Steps.toast("密码错误"));
    }

    @Test
    public void splashWithNothingSavedGoesToLogin() {
        RuntimeEnvironment.getApplication().getSharedPreferences("showing", 0).edit().putBoolean("isShowing", true).apply();
        Host.launch();
        assertNotNull(Steps.waitFor(LoginActivity.class));
    }

    @Test
    public void splashLogsInWithReservedCharactersInSavedPassword() {
        String phone = Steps.newPhone();
        // The password holds ?, # and %, which have meaning in a URL, so reaching IndexActivity
        // shows it survives the login request intact.
        Steps.server().load("{\"users\":[{\"u_phone\":\"" + phone + "\",\"u_password\":\"a?b#1%2\"}]}");
        RuntimeEnvironment.getApplication().getSharedPreferences("showing", 0).edit().putBoolean("isShowing", true).apply();
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putString("u_phone", phone)
                .putString("pwd", "a?b#1%2").putString("phone", phone).apply();
        Host.launch();
        assertNotNull(Steps.waitFor(IndexActivity.class));
    }

    @Test
    public void leavingSplashEarlyOpensNothing() {
        RuntimeEnvironment.getApplication().getSharedPreferences("showing", 0).edit().putBoolean("isShowing", true).apply();
        // Finishing the splash at once must stop the automatic step: no screen may be on top
        // within 4 s.
        Host.launch().finish();
        assertFalse(Host.runUntil(4000, () -> Host.top() != null));
    }
}

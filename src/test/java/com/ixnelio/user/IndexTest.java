/*
 * Exercises the index activity's four tabs. It covers selection by the bottom bar or by the pager,
 * the page picked by the back_code extra, and leaving by pressing back twice. assertPage checks
 * the pager item, that only the fragment of the chosen class has its user-visible hint set, and
 * the colour and icon of every bar entry. The back test installs a SecurityManager that turns
 * System.exit into an exception, so the exit can be asserted while the JVM keeps running. The old
 * manager is restored in finally.
 */
package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnelio.user.activity.IndexActivity;
import com.ixnelio.user.activity.LoginActivity;
import com.ixnelio.user.fragment.Home;
import com.ixnelio.user.fragment.Indent;
import com.ixnelio.user.fragment.Me;
import com.ixnelio.user.fragment.Mesg;
import com.ixnelio.user.service.AiRenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import apphost.AppRunner;
import apphost.Host;

/** Job 6: the main tabs, the back_code extra and leaving with back twice. */
@RunWith(AppRunner.class)
public class IndexTest {
    private static final Class<?>[] PAGES = {Home.class, Indent.class, Mesg.class, Me.class};
    /**
     * Every array here is indexed by page, in the same order as PAGES.
     */
    private static final int[] BAR = {R.id.index_rg_home, R.id.index_rg_indent, R.id.index_rg_msg, R.id.index_rg_me},
            TEXT = {R.id.index_rg_home_text, R.id.index_rg_indent_text, R.id.index_rg_msg_text, R.id.index_rg_me_text},
            PIC = {R.id.index_rg_home_pic, R.id.index_rg_indent_pic, R.id.index_rg_msg_pic, R.id.index_rg_me_pic},
            ON = {R.drawable.home_p, R.drawable.indent_p, R.drawable.msg_p, R.drawable.me_p},
            OFF = {R.drawable.home_n, R.drawable.indent_n, R.drawable.msg_n, R.drawable.me_n};

    private static void assertPage(IndexActivity index, int page) {
        // Idles 300 ms so the page change and the bar update settle before checking.
        Host.runUntil(300, () -> false);
        assertEquals(page, index.pager.getCurrentItem());
        for (Fragment f : index.getSupportFragmentManager().getFragments()) {
            // Only the fragment of the page's class should report itself visible.
            assertEquals(f.getClass() == PAGES[page], f.getUserVisibleHint());
        }
        for (int i = 0; i < 4; i++) {
            assertEquals(Color.parseColor(i == page ? "#b6d66b" : "#a8a8a8"),
                    ((TextView) index.findViewById(TEXT[i])).getCurrentTextColor());
            // Compares the resource that the bitmap was created from, read through the Robolectric
            // shadow, with the on or off icon.
            assertEquals(i == page ? ON[i] : OFF[i], shadowOf(((BitmapDrawable)
                    ((ImageView) index.findViewById(PIC[i])).getDrawable()).getBitmap()).getCreatedFromResId());
        }
    }

    @Test
    public void bottomBarAndSwipeSelectPages() {
        IndexActivity index = Steps.loggedIn(Steps.newUser());
        assertPage(index, 0);
        // Visits the pages out of order, so each move leaves a different page.
        for (int page : new int[]{1, 3, 2, 0}) {
            Steps.click(index.findViewById(BAR[page]));
            assertPage(index, page);
        }
        // A pager move without a bar click must update the bar too.
        index.pager.setCurrentItem(3);
        assertPage(index, 3);
    }

    @Test
    public void backCodeSelectsPageAndOthersShowHome() {
        IndexActivity index = Steps.loggedIn(Steps.newUser());
        // Each pair is a back_code and the expected page. Codes 1 to 4 select code minus one, so 3
        // gives page 2, and a code such as 5 falls back to home, page 0.
        int[][] codes = {{3, 2}, {1, 0}, {4, 3}, {2, 1}, {5, 0}};
        for (int[] code : codes) {
            // Starts from the top activity each round, so every round opens a new IndexActivity
            // over the last one.
            Host.top().startActivity(new Intent(index, IndexActivity.class).putExtra("back_code", code[0]));
            Host.follow();
            assertPage((IndexActivity) Host.top(), code[1]);
        }
    }

    @Test
    public void backTwiceStopsServiceCancelsNotificationsAndFinishes() {
        String phone = Steps.newUser();
        // One open order lets the test cancel it below, which raises the notification checked
        // later.
        Steps.server().load("{\"orders\":[{\"u_phone\":\"" + phone + "\",\"o_w_kind\":\"a\",\"status\":\"抢单中\"}]}");
        RuntimeEnvironment.getApplication().getSharedPreferences("showing", 0).edit().putBoolean("isShowing", true).apply();
        // Goes through the real launch and login screen instead of Steps.loggedIn.
        Host.launch();
        LoginActivity login = Steps.waitFor(LoginActivity.class);
        Steps.type(login.findViewById(R.id.login_phone), phone);
        Steps.type(login.findViewById(R.id.login_pwd), "123456");
        Steps.click(login.findViewById(R.id.login_login));
        IndexActivity index = Steps.waitFor(IndexActivity.class);
        Steps.click(index.findViewById(R.id.index_rg_indent));
        ListView rows = index.findViewById(R.id.indent_info_lv);
        Host.runUntil(20000, () -> rows.getChildCount() > 0);
        Steps.click(rows.getChildAt(0).findViewById(R.id.indent_info_item_cancle));
        Steps.click(Steps.dialog().findViewById(R.id.delete_yes));
        NotificationManager notes = (NotificationManager) index.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Host.runUntil(20000, () -> shadowOf(notes).size() > 0));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // The toast count is taken first so the toasts from the back presses can be counted.
        int toasts = ShadowToast.shownToastCount();
        try {
            index.dispatchKeyEvent(back);
            assertEquals("再按一次退出七个矮人", ShadowToast.getTextOfLatestToast());
            // Waiting 2.5 seconds makes the second press count as a first press again: it shows a
            // second toast and does not finish.
            Host.runUntil(2500, () -> false);
            index.dispatchKeyEvent(back);
            assertEquals(toasts + 2, ShadowToast.shownToastCount());
            assertFalse(index.isFinishing());
            // The third press comes right after the second and calls System.exit(0), which the
            // manager turns into an exception with this message.
            assertEquals("exit 0", assertThrows(SecurityException.class, () -> index.dispatchKeyEvent(back)).getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // After the exit the service is stopped, the notifications are cleared and the activity
        // stack is empty.
        Host.follow();
        assertFalse(Host.services.containsKey(AiRenService.class.getName()));
        assertEquals(0, shadowOf(notes).size());
        assertTrue(Host.stack.isEmpty());
    }
}

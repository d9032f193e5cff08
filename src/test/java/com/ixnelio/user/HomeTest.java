/*
 * Drives the logged-in home screen through the app host runner to check the banner, the version
 * check and the find-worker button. Each test starts from Steps.loggedIn on a fresh user. It then
 * polls with Host.runUntil until a condition holds or the time budget runs out, and asserts on
 * views or on the newest dialog. The update tests wrap their steps in Steps.newerVersion, so the
 * check reports version 2.0 only inside that block. The paging tests move index.pager to page 3
 * and back to 0, which tears down the home fragment's view and builds it again.
 */
package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.ixnelio.user.activity.Construction_info;
import com.ixnelio.user.activity.IndexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDownloadManager;

import apphost.AppRunner;
import apphost.Host;

/** Job 7: the home banner, the update check and the 找工人 button. */
@RunWith(AppRunner.class)
public class HomeTest {
    @Test
    public void bannerFollowsPagesAutoPlaysAndFindWorkerOpensProjectInfo() {
        IndexActivity index = Steps.loggedIn(Steps.newUser());
        TextView title = index.findViewById(R.id.fragment_title), content = index.findViewById(R.id.fragment_content);
        ViewPager pages = (ViewPager) ((ViewGroup) index.findViewById(R.id.banner_1)).getChildAt(0);
        // The banner text fills in only after the first reply arrives, so the test polls for the
        // expected title before comparing the content line.
        assertTrue(Host.runUntil(20000, () -> "找工人".equals(title.getText().toString())));
        assertEquals("选好工种，一键预约工人上门。", content.getText().toString());
        assertEquals(6, pages.getAdapter().getCount());
        // Passes only when every attached page child has a drawable, so the images have loaded
        // before paging starts.
        assertTrue(Host.runUntil(20000, () -> {
            for (int i = 0; i < pages.getChildCount(); i++) {
                if (((ImageView) pages.getChildAt(i)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        }));
        pages.setCurrentItem(3);
        // Selecting page 3 updates the title and content at once, with no wait.
        assertEquals("工艺规范", title.getText().toString());
        assertEquals("施工按规范进行，每一步都有标准。", content.getText().toString());
        // Auto-play must bring each title within its own 20-second wait, in this order, and after
        // the third title the pager sits at item 2.
        for (String next : new String[]{"分期支付", "找工人", "明码标价"}) {
            assertTrue(next, Host.runUntil(20000, () -> next.equals(title.getText().toString())));
        }
        assertEquals(2, pages.getCurrentItem());
        // Tapping the button opens the project info screen and finishes the index activity, which
        // the last assert checks.
        Steps.click(index.findViewById(R.id.fragment_bt));
        assertNotNull(Steps.waitFor(Construction_info.class));
        assertTrue(index.isFinishing());
    }

    @Test
    public void newerVersionShowsDialogAndEnqueuesDownload() {
        Steps.newerVersion(() -> {
            IndexActivity index = Steps.loggedIn(Steps.newUser());
            // The dialog can only appear here because newerVersion makes the check see a higher
            // version.
            assertTrue(Host.runUntil(20000, () -> Steps.dialog() != null));
            Dialog dialog = Steps.dialog();
            assertEquals("版本号：2.0", ((TextView) dialog.findViewById(R.id.dialog_version_name)).getText().toString());
            Steps.click(dialog.findViewById(R.id.dialog_down));
            // The download button closes the dialog before the download request is checked.
            assertNull(Steps.dialog());
            ShadowDownloadManager downloads = shadowOf((DownloadManager) index.getSystemService(Context.DOWNLOAD_SERVICE));
            assertEquals(1, downloads.getRequestCount());
            // The enqueued download's id is read back from the newVerSion preferences, and the
            // default of -1 would fail the request lookup if nothing had been stored.
            long id = index.getSharedPreferences("newVerSion", 0).getLong("id", -1);
            assertEquals("https://www.service-host.example/server_api/apk/app.apk",
                    shadowOf(downloads.getRequest(id)).getUri().toString());
        });
    }

    @Test
    public void sameVersionShowsNoDialog() {
        IndexActivity index = Steps.loggedIn(Steps.newUser());
        TextView title = index.findViewById(R.id.fragment_title);
        // Waits until the banner title is filled, then idles three more seconds so that a late
        // version reply would have time to open a dialog.
        Host.runUntil(20000, () -> title.getText().length() > 0);
        Host.runUntil(3000, () -> false);
        assertNull(Steps.dialog());
    }

    @Test
    public void repliesAfterLeavingAreDropped() {
        IndexActivity index = Steps.loggedIn(Steps.newUser());
        index.pager.setCurrentItem(3, false);
        // Waits for the empty-messages toast first, so it cannot be mistaken for later output.
        Steps.toast("此用户无消息！");
        Steps.newerVersion(() -> {
            index.pager.setCurrentItem(0, false); // Home is made again and asks again
            // Leaving before the version reply arrives must leave no dialog behind.
            Steps.leave(index);
            assertNull(Steps.dialog());
        });
    }

    @Test
    public void homeMadeAgainKeepsItsRequestQueue() {
        IndexActivity index = Steps.loggedIn(Steps.newUser());
        long[] threads = new long[3];
        for (int i = 0; i < 3; i++) {
            index.pager.setCurrentItem(3, false); // Home's view goes, and is made again below
            index.pager.setCurrentItem(0, false);
            // Counts the live Volley NetworkDispatcher threads after each rebuild, and equal
            // counts in the first and third rounds show that rebuilding the view starts no new
            // request queue.
            threads[i] = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        }
        assertEquals(threads[0], threads[2]);
    }
}

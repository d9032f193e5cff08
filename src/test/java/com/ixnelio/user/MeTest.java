/*
 * Checks the Me tab and the complaint page reached from it. On the tab it covers the version
 * label, the call dialog, the update check and log out. meTab logs in a fresh user, idles one
 * second and taps the Me entry on the bar. Update steps inside Steps.newerVersion see a newer
 * version, while outside it the check opens no dialog.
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
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnelio.user.activity.IndexActivity;
import com.ixnelio.user.activity.LoginActivity;
import com.ixnelio.user.activity.Me_qy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import apphost.AppRunner;
import apphost.Host;

/** Jobs 19 and 20: the Me tab (version, call, update check, log out) and the complaint page. */
@RunWith(AppRunner.class)
public class MeTest {
    private static IndexActivity meTab() {
        IndexActivity index = Steps.loggedIn(Steps.newUser());
        Host.runUntil(1000, () -> false);
        Steps.click(index.findViewById(R.id.index_rg_me));
        return index;
    }

    @Test
    public void showsVersionCallsChecksUpdateAndLogsOut() {
        IndexActivity index = meTab();
        assertEquals("版本：1.0", ((TextView) index.findViewById(R.id.me_version_name)).getText().toString());
        Steps.click(index.findViewById(R.id.me_callkefu));
        Dialog call = Steps.dialog();
        assertEquals("029-55501234", ((TextView) call.findViewById(R.id.dialog_phone)).getText().toString());
        // The call button records an ACTION_CALL intent in Host.others, whose tel URI is the
        // dialog number with the dash removed, and then closes the dialog.
        Steps.click(call.findViewById(R.id.dialog_call));
        Intent dial = Host.others.get(Host.others.size() - 1);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:02955501234", dial.getDataString());
        assertNull(Steps.dialog());
        // The loading gif is the one inside the update button's parent.
        View loading = ((View) index.findViewById(R.id.update).getParent()).findViewById(R.id.gifview);
        Steps.click(index.findViewById(R.id.update));
        // With the same version, the check ends by hiding the gif and shows no dialog.
        assertTrue(Host.runUntil(20000, () -> loading.getVisibility() == View.GONE));
        assertNull(Steps.dialog());
        Steps.newerVersion(() -> {
            Steps.click(index.findViewById(R.id.update));
            Host.runUntil(20000, () -> Steps.dialog() != null);
            Dialog update = Steps.dialog();
            assertEquals("版本号：2.0", ((TextView) update.findViewById(R.id.dialog_version_name)).getText().toString());
            Steps.click(update.findViewById(R.id.dialog_down));
            // The download id stored in newVerSion finds the request in the shadow
            // DownloadManager.
            long id = index.getSharedPreferences("newVerSion", 0).getLong("id", -1);
            assertEquals("https://www.appvendor.example/server_api/apk/app.apk", shadowOf(shadowOf((DownloadManager)
                    index.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id)).getUri().toString());
        });
        Steps.click(index.findViewById(R.id.exit));
        // Confirming log out opens the login screen and removes the stored password.
        Steps.click(Steps.dialog().findViewById(R.id.dialog_exit));
        assertNotNull(Steps.waitFor(LoginActivity.class));
        assertNull(Steps.prefs("config", "pwd"));
    }

    @Test
    public void updateReplyAfterLeavingIsDropped() {
        IndexActivity index = meTab();
        Steps.newerVersion(() -> {
            // performClick starts the check without waiting, so leaving happens before the reply
            // arrives.
            index.findViewById(R.id.update).performClick();
            Steps.leave(index);
            assertNull(Steps.dialog());
        });
    }

    @Test
    public void complaintNeedsTextThenReturnsToMeTab() {
        Steps.click(meTab().findViewById(R.id.me_quanyi));
        Me_qy qy = Steps.waitFor(Me_qy.class);
        // An empty submission shows the empty-content toast and stays on the page.
        Steps.click(qy.findViewById(R.id.activity_me_qy_tijiao));
        assertEquals("输入内容不能为空", Steps.toast("输入内容不能为空"));
        Steps.type((EditText) qy.findViewById(R.id.activity_me_qy_content), "师傅迟到了两个小时");
        Steps.click(qy.findViewById(R.id.activity_me_qy_tijiao));
        // A successful submission returns to the index on page 3, the Me tab.
        assertEquals(3, Steps.waitFor(IndexActivity.class).pager.getCurrentItem());
        assertTrue(ShadowToast.showedToast("提交信息成功"));
    }
}

/*
 * Robolectric tests of rating a finished order. A seeded order with status 施工结束 is opened from the
 * order list, rated and submitted. The tests then expect the home screen on its second page, with
 * the same order reopening read-only and showing the stored rating. A second test drops the server
 * socket before submitting and expects the rating to succeed without pushing an extra screen.
 */
package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;

import com.ixnelio.user.activity.Evaluate;
import com.ixnelio.user.activity.IndexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import apphost.AppRunner;
import apphost.Host;

/** Job 15: rating a finished order, which then opens read-only with the stored rating. */
@RunWith(AppRunner.class)
public class EvaluateTest {
    @Test
    public void ratingIsSentThenShownReadOnly() {
        String phone = Steps.newUser(), a = phone + "1";
        // Seeds one order whose code is the phone number plus 1, with a single line of 20 units at
        // 30 each.
        Steps.orders(phone, "'o_cod':'" + a + "','status':'施工结束','lines':[{'l_content':'x','l_unit':30,'l_units':'米','l_number':20}]");
        IndexActivity index = Steps.loggedIn(phone);
        Steps.click(Steps.orderRow(index, a).findViewById(R.id.indent_info_item_evaluate));
        Evaluate evaluate = Steps.waitFor(Evaluate.class);
        // On the first open the submit button is visible.
        assertTrue(evaluate.findViewById(R.id.evaluation_bt_tijiao).isShown());
        Steps.click(evaluate.findViewById(R.id.evaluate_ll)); // nothing focused yet
        Steps.click(evaluate.findViewById(R.id.evaluation_rb_manyi));
        Steps.type(evaluate.findViewById(R.id.evaluation_ed_pingjia), "师傅手艺很好");
        Steps.click(evaluate.findViewById(R.id.evaluation_bt_tijiao));
        index = Steps.waitFor(IndexActivity.class);
        assertTrue(ShadowToast.showedToast("提交信息成功"));
        // After submitting, the home pager is on index 1.
        assertEquals(1, index.pager.getCurrentItem());
        Steps.click(Steps.orderRow(index, a).findViewById(R.id.indent_info_item_evaluate));
        evaluate = Steps.waitFor(Evaluate.class);
        // On reopening, submit is hidden, the saved text and choice show disabled, and the other
        // rating button stays unchecked.
        assertFalse(evaluate.findViewById(R.id.evaluation_bt_tijiao).isShown());
        EditText text = evaluate.findViewById(R.id.evaluation_ed_pingjia);
        assertEquals("师傅手艺很好", text.getText().toString());
        assertFalse(text.isEnabled());
        RadioButton rated = evaluate.findViewById(R.id.evaluation_rb_manyi);
        assertTrue(rated.isChecked());
        assertFalse(rated.isEnabled());
        assertFalse(((RadioButton) evaluate.findViewById(R.id.evaluation_rb_feichangmanyi)).isChecked());
    }

    @Test
    public void ratingAfterLostSocketIsSentOnce() {
        String phone = Steps.newUser(), a = phone + "1";
        Steps.orders(phone, "'o_cod':'" + a + "','status':'施工结束','lines':[{'l_content':'x','l_unit':30,'l_units':'米','l_number':20}]");
        Steps.click(Steps.orderRow(Steps.loggedIn(phone), a).findViewById(R.id.indent_info_item_evaluate));
        Evaluate evaluate = Steps.waitFor(Evaluate.class);
        // The server closes this user's sockets, and the test waits up to 20 s for the stored
        // token to disappear.
        Steps.server().closeSockets(phone);
        Host.runUntil(20000, () -> Steps.prefs("config", "token") == null);
        // Stack size before submitting, used below to check that no extra screen is pushed.
        int n = Host.stack.size();
        evaluate.findViewById(R.id.evaluation_bt_tijiao).performClick();
        // Runs the started work straight away, before any server reply has arrived.
        Host.follow(); // the started service runs before any reply is in
        Steps.waitFor(IndexActivity.class);
        assertTrue(ShadowToast.showedToast("提交信息成功"));
        // Gives the stack up to 3 s to grow; the assert then requires that it kept the same size.
        Host.runUntil(3000, () -> Host.stack.size() > n);
        assertEquals(n, Host.stack.size());
    }
}

/*
 * Robolectric tests of the project-info form. Each test opens it from the home screen as a newly
 * logged-in user. The region is filled through a cascading list dialog, the street address by
 * typing, and the date through a calendar dialog. The tests then check the order of Next's
 * empty-field toasts, the draft written to the Construction_info preferences, and which values
 * survive returning from the work screen. The helpers below wrap Steps and Host calls for
 * clicking, typing, waiting and reading dialogs.
 */
package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnelio.user.activity.Construction_info;
import com.ixnelio.user.activity.IndexActivity;
import com.ixnelio.user.activity.Work_info;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import apphost.AppRunner;
import apphost.Host;

/** Job 8: the project info form, its pickers, the checks of Next and the kept draft. */
@RunWith(AppRunner.class)
public class ConstructionTest {
    /**
     * Starts as a fresh user on the home screen, taps the fragment button, and returns the
     * project-info screen once it is on top.
     */
    private static Construction_info open() {
        IndexActivity index = Steps.loggedIn(Steps.newUser());
        Steps.click(index.findViewById(R.id.fragment_bt));
        return Steps.waitFor(Construction_info.class);
    }

    /**
     * Clicks one row per given position in the open dialog's list, in order. Before each click it
     * waits up to 5 s for rows to appear, then records their labels. It returns the labels of the
     * last list seen before its click, so pick(1) after a province returns that province's cities.
     */
    private static List<String> pick(int... at) {
        List<String> shown = null;
        for (int position : at) {
            ListView list = Steps.dialog().findViewById(R.id.tv_lv);
            Host.runUntil(5000, () -> list.getChildCount() > 0);
            shown = Host.texts(list);
            shadowOf(list).performItemClick(position);
            // The condition is never true, so this just runs the app for 300 ms and lets the next
            // level of the list load.
            Host.runUntil(300, () -> false);
        }
        return shown;
    }

    private static List<String> region(Construction_info info, int... at) {
        // Taps the region field again and again, for up to 20 s, until a dialog is open.
        Host.runUntil(20000, () -> {
            info.findViewById(R.id.activity_construction_info_tv_addr).performClick();
            return Steps.dialog() != null;
        });
        return pick(at);
    }

    /**
     * Opens the date dialog, taps each cell whose text equals the given day, confirms, and returns
     * the text the form should show. The text is year-month-day, with the month taken from the
     * current calendar and no zero padding.
     */
    private static String day(Construction_info info, String day) {
        Steps.click(info.findViewById(R.id.activity_construction_info_tv_ontime));
        AlertDialog dialog = (AlertDialog) Steps.dialog();
        ViewGroup picker = dialog.findViewById(R.id.time_dialog_datePicker);
        // Scanning starts at child 2 and reads 7 cells per row, so the picker must lay out rows of
        // seven text cells from its third child on.
        for (int row = 2; row < picker.getChildCount(); row++) {
            for (int cell = 0; cell < 7; cell++) {
                TextView tv = (TextView) ((ViewGroup) picker.getChildAt(row)).getChildAt(cell);
                if (day.equals(tv.getText().toString())) {
                    Steps.click(tv);
                }
            }
        }
        Steps.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Calendar now = Calendar.getInstance();
        // Calendar months start at 0, hence the +1.
        return now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + day;
    }

    private static String text(Construction_info info, int id) {
        return ((EditText) info.findViewById(id)).getText().toString();
    }

    @Test
    public void pickersFillFormNextSavesDraftAndBackKeepsIt() {
        Construction_info info = open();
        // region(info, 0) returns the province list and takes the first province. The next two
        // picks take the second city and the second district, and the field shows the three joined
        // by slashes.
        assertEquals(Arrays.asList("陕西省", "北京市"), region(info, 0));
        assertEquals(Arrays.asList("西安市", "咸阳市"), pick(1));
        assertEquals(Arrays.asList("秦都区", "渭城区"), pick(1));
        assertEquals("陕西省/咸阳市/渭城区", text(info, R.id.activity_construction_info_tv_addr));
        Steps.type(info.findViewById(R.id.activity_construction_info_tv_address), "科技路1号");
        String date = day(info, "15");
        // The chosen date is also shown as a toast.
        assertEquals(date, Steps.toast(date));
        assertEquals(date, text(info, R.id.activity_construction_info_tv_ontime));
        Steps.click(info.findViewById(R.id.activity_construction_info_bt_next));
        Work_info work = Steps.waitFor(Work_info.class);
        assertNotNull(work);
        // Next writes the three region parts, the address and the date into the draft preferences,
        // in this key order.
        assertEquals(Arrays.asList("陕西省", "咸阳市", "渭城区", "科技路1号", date), draft());
        // After the back key, the region field shows the parts joined without slashes, unlike the
        // slash-separated text shown right after picking.
        work.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Construction_info back = Steps.waitFor(Construction_info.class);
        assertEquals("陕西省咸阳市渭城区", text(back, R.id.activity_construction_info_tv_addr));
        assertEquals("科技路1号", text(back, R.id.activity_construction_info_tv_address));
        assertEquals(date, text(back, R.id.activity_construction_info_tv_ontime));
        Steps.click(back.findViewById(R.id.activity_construction_info_bt_next));
        Work_info again = Steps.waitFor(Work_info.class);
        assertEquals(Arrays.asList("陕西省", "咸阳市", "渭城区", "科技路1号", date), draft());
        // Waits up to 20 s for the work screen's own back button before tapping it.
        Host.runUntil(20000, () -> again.findViewById(R.id.activity_work_info_back) != null);
        Steps.click(again.findViewById(R.id.activity_work_info_back));
        Construction_info kept = Steps.waitFor(Construction_info.class);
        // The expected behaviour: leaving through the form's back button and reopening it from
        // home gives an empty form, while returning from the work screen keeps the values.
        Steps.click(kept.findViewById(R.id.activity_construction_info_back));
        Steps.click(Steps.waitFor(IndexActivity.class).findViewById(R.id.fragment_bt));
        Construction_info fresh = Steps.waitFor(Construction_info.class);
        assertEquals("", text(fresh, R.id.activity_construction_info_tv_addr)
                + text(fresh, R.id.activity_construction_info_tv_address) + text(fresh, R.id.activity_construction_info_tv_ontime));
    }

    private static List<String> draft() {
        List<String> out = new ArrayList<>();
        // Reads the draft keys in a fixed order so the list can be compared with one equals call.
        for (String key : new String[]{"w_provicen", "w_city", "w_area", "address", "ontime"}) {
            out.add(Steps.prefs("Construction_info", key));
        }
        return out;
    }

    @Test
    public void nextChecksRegionThenAddressThenDate() {
        Construction_info info = open();
        View next = info.findViewById(R.id.activity_construction_info_bt_next);
        EditText address = info.findViewById(R.id.activity_construction_info_tv_address);
        // With nothing filled in, the region message comes first.
        Steps.click(next);
        assertEquals("省市区不能为空！", Steps.toast("省市区不能为空！"));
        region(info, 1, 0, 1);
        assertEquals("北京市/北京市/海淀区", text(info, R.id.activity_construction_info_tv_addr));
        Steps.type(address, "");
        day(info, "3");
        // Region and date are set but the address is empty, so the address message shows; this
        // proves the region is checked before the address.
        Steps.click(next);
        assertEquals("详细地址不能为空！", Steps.toast("详细地址不能为空！"));
        Steps.type(address, "长安街1号");
        Steps.click(info.findViewById(R.id.activity_construction_info_tv_addr));
        // Reopening the region dialog and pressing its tv_bt button must leave the region empty,
        // because the region message returns even though an address is now typed.
        Steps.click(Steps.dialog().findViewById(R.id.tv_bt));
        Steps.click(next);
        assertEquals("省市区不能为空！", Steps.toast("省市区不能为空！"));
        region(info, 0, 0, 0);
        // With region and address set, emptying the date field leaves only the date check to fail.
        Steps.type(info.findViewById(R.id.activity_construction_info_tv_ontime), "");
        Steps.click(next);
        assertEquals("开工时间不能为空！", Steps.toast("开工时间不能为空！"));
        // No check passed, so the form is still the top screen.
        assertSame(info, Host.top());
    }

    @Test
    public void tapsWithNothingFocusedAndNextWithNoToken() {
        Construction_info info = open();
        // A tap on the root layout while no field has focus must not crash.
        Steps.click(info.findViewById(R.id.construction_ll));
        day(info, "3");
        // The token is removed before Next. The region message is still expected, since no region
        // was picked.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().remove("token").apply();
        Steps.click(info.findViewById(R.id.activity_construction_info_bt_next));
        assertEquals("省市区不能为空！", Steps.toast("省市区不能为空！"));
    }
}

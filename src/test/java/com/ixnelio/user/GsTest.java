/*
 * Robolectric tests of the estimate screen, reached from the work-info screen for a chosen kind
 * index. Tapping an unticked row asks for a quantity in a dialog and ticks the row. Tapping a
 * ticked row unticks it and resets its quantity to 0. The total sums price times quantity over
 * ticked rows, shown with two decimals and thousands separators.
 */
package com.ixnelio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnelio.user.activity.GsActivity;
import com.ixnelio.user.activity.Work_info;
import com.ixnelio.user.utils.Conts;

import org.junit.Test;
import org.junit.runner.RunWith;

import apphost.AppRunner;
import apphost.Host;

/** Job 10: the estimate of a kind's items and its total. */
@RunWith(AppRunner.class)
public class GsTest {
    /**
     * Opens the estimate for the given kind index as a new user.
     */
    private static GsActivity estimate(int kind) {
        Work_info work = Steps.toWorkInfo(Steps.newUser());
        Steps.kind(work, kind);
        Steps.click(work.findViewById(R.id.activity_work_info_gs));
        return Steps.waitFor(GsActivity.class);
    }

    /**
     * Taps a row and runs 300 ms. If a quantity is given, it types it into the dialog and
     * confirms; with null no dialog is handled, which is how a ticked row is unticked. Returns the
     * total label.
     */
    private static String tap(GsActivity gs, int row, String quantity) {
        ListView list = gs.findViewById(R.id.gs_lv);
        list.performItemClick(list.getChildAt(row), row, row);
        Host.runUntil(300, () -> false);
        if (quantity != null) {
            Dialog dialog = Steps.dialog();
            Steps.type(dialog.findViewById(R.id.dialog_num), quantity);
            Steps.click(dialog.findViewById(R.id.dialog_qr));
        }
        return ((TextView) gs.findViewById(R.id.gs_money)).getText().toString();
    }

    private static String row(GsActivity gs, int row, int id) {
        return ((TextView) ((ListView) gs.findViewById(R.id.gs_lv)).getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void quantitiesMakeTheTotalAndUntickingTakesItOff() {
        GsActivity gs = estimate(0);
        assertEquals("拆墙", row(gs, 0, R.id.gs_item_yw));
        assertEquals("60元/平方米", row(gs, 0, R.id.gs_item_price));
        assertEquals("铲墙皮", row(gs, 1, R.id.gs_item_yw));
        assertEquals("8元/平方米", row(gs, 1, R.id.gs_item_price));
        // Row 0 at 60 with quantity 2.5 gives 150.00.
        assertEquals("总价：150.00元", tap(gs, 0, "2.5"));
        assertEquals("2.5", row(gs, 0, R.id.gs_item_num));
        // Adding row 1 at 8 times 10 gives 150 + 80 = 230.00.
        assertEquals("总价：230.00元", tap(gs, 1, "10"));
        // Unticking row 0 leaves only 80.00, and its quantity shows 0.
        assertEquals("总价：80.00元", tap(gs, 0, null));
        assertEquals("0", row(gs, 0, R.id.gs_item_num));
        assertFalse(((CheckBox) ((ListView) gs.findViewById(R.id.gs_lv)).getChildAt(0).findViewById(R.id.gs_item_cb)).isChecked());
    }

    @Test
    public void partialNumbersCancelAndThousandsInTheTotal() {
        GsActivity gs = estimate(2);
        assertEquals("吊顶", row(gs, 0, R.id.gs_item_yw));
        // A quantity of .5 is accepted; 0.5 times row 0's price gives 60.00, which puts that price
        // at 120.
        assertEquals("总价：60.00元", tap(gs, 0, ".5"));
        // A quantity of 3. is shown as 3.0. Row 1 adds 1800, so 3 times 600 plus 60 gives 1,860.00
        // with a thousands separator.
        assertEquals("总价：1,860.00元", tap(gs, 1, "3."));
        assertEquals("3.0", row(gs, 1, R.id.gs_item_num));
        assertEquals("总价：1,800.00元", tap(gs, 0, null));
        ListView list = gs.findViewById(R.id.gs_lv);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.runUntil(300, () -> false);
        // Cancelling the quantity dialog with dialog_qx leaves the row unticked and the total
        // unchanged.
        Steps.click(Steps.dialog().findViewById(R.id.dialog_qx));
        assertEquals("总价：1,800.00元", ((TextView) gs.findViewById(R.id.gs_money)).getText().toString());
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.gs_item_cb)).isChecked());
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.gs_item_cb)).isChecked());
    }

    @Test
    public void decimalUnitPriceAddsToTheTotal() throws Exception {
        GsActivity first = estimate(0);
        // Edits the shared Conts.gs_info price in place and starts a second estimate screen, which
        // picks up the new price: 2 times 12.5 gives 25.00.
        Conts.gs_info.getJSONObject(0).put("price", "12.5");
        first.startActivity(new Intent(first, GsActivity.class));
        // Waits up to 20 s for the new screen to be on top.
        Host.runUntil(20000, () -> Host.top() != first);
        assertEquals("总价：25.00元", tap((GsActivity) Host.top(), 0, "2"));
    }
}

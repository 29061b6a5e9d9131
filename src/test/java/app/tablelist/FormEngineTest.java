/*
 * Opens work order WO-0012, ticks Urgent and waits for the form's event to tick "Notify the
 * planner". It then saves with an empty priority, expects the rule's dialog and dismisses it, and
 * saves again once a priority is typed. The type helper writes into a row's text box and polls the
 * screen's field on tab 0 until it holds the same string.
 */
package app.tablelist;

import static app.tablelist.FormScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.dynamic.DynamicScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The form's event engine on the work order form the server serves, opened from the list: ticking
 * "Urgent" runs its set-data event (it ticks "Notify the planner"), and the conditional required
 * rule on "Priority" holds the save while an urgent order has none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class FormEngineTest extends ServerTestBase {

    @Test
    public void anEventFillsAFieldAndAConditionalRuleHoldsTheSave() throws Exception {
        DynamicActivity form = openRecord(DynamicScreens.openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders"), "WO-0012");
        FormTemplate1Fragment page = page(form, FormTemplate1Fragment.class);

        row(page, "Urgent").findViewById(R.id.ChkBxItemSelected).performClick();
        // The event runs after the click returns, so the model is polled for the string "true"
        // before the checkbox view is read.
        waitFor(() -> "true".equals(field(form, 0, "NotifyPlanner").control.value));
        assertTrue(((CheckBox) row(page, "Notify the planner").findViewById(R.id.ChkBxItemSelected)).isChecked());

        type(form, page, "Priority", "");
        tapMenu(form, R.id.itemSave);
        // dialogWith finds the showing dialog by its text, so a null here means the rule did not
        // hold the save.
        Dialog held = dialogWith("An urgent work order needs a priority");
        assertNotNull(held);
        press(held, true);
        type(form, page, "Priority", "High");
        tapMenu(form, R.id.itemSave);
        assertNotNull(dialogWith("WO-0012 was saved."));
    }

    private static void type(DynamicActivity form, FormTemplate1Fragment page, String header, String text) throws InterruptedException {
        ((EditText) row(page, header).findViewById(R.id.TxtEditable)).setText(text);
        // An empty string waits the same way, until the model holds "".
        waitFor(() -> text.equals(field(form, 0, header).control.value));
        assertEquals(text, field(form, 0, header).control.value);
    }
}

/*
 * Checks the date, time and date-time controls on a work order's form, and a date criteria on the
 * list's filter page, against the test server. Each control's dialog is found by a fragment tag
 * equal to the field's header. pickDate and pickTime answer it by calling its listener directly,
 * dismissing it, and running the main looper so the screen updates before the asserts. The month
 * is passed zero-based, as the picker's listener uses it, so pickDate(2025, 3, 7) gives
 * "07.04.2025".
 */
package app.tablelist;

import static app.tablelist.FilterJobsTest.assertCodes;
import static app.tablelist.FilterJobsTest.selectTab;
import static app.tablelist.FormScreens.field;
import static app.tablelist.FormScreens.openRecord;
import static app.tablelist.FormScreens.page;
import static app.tablelist.FormScreens.row;
import static app.tablelist.FormScreens.text;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.openFromMenu;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.dynamic.DynamicScreens;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The date, time and date-time controls: what a pick in their dialogs stores (dd.MM.yyyy, HH:mm and
 * "dd.MM.yyyy HH:mm", a date-time also on an empty field), what the record then saves, and a date
 * criteria of a filter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class DateTimeRulesTest extends ServerTestBase {

    @Test
    public void pickedDatesAndTimesAreStoredInTheirFormats() throws Exception {
        DynamicActivity list = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        DynamicActivity form = openRecord(list, "WO-0001");
        FormTemplate1Fragment page = page(form, FormTemplate1Fragment.class);

        tap(row(page, "Planned date"));
        pickDate(form, "Planned date", 2025, 3, 7);
        // Both the field's stored value in tab 0 and the row's shown text must hold the picked
        // date.
        assertEquals("07.04.2025", field(form, 0, "PlannedDate").control.value);
        assertEquals("07.04.2025", text(row(page, "Planned date"), R.id.TxtDescription));

        tap(row(page, "Planned time"));
        pickTime(form, "Planned time", 9, 5);
        // Hour 9 and minute 5 are zero-padded to "09:05".
        assertEquals("09:05", field(form, 0, "PlannedTime").control.value);

        // the record has no start yet: the date, then the time, make one value
        assertEquals("", field(form, 0, "StartedAt").control.value);
        tap(row(page, "Started at"));
        pickDate(form, "Started at", 2025, 2, 4);
        pickTime(form, "Started at", 14, 30);
        // The date dialog is followed by a time dialog under the same tag. 2025, 2, 4 with 14:30
        // gives March 4.
        assertEquals("04.03.2025 14:30", field(form, 0, "StartedAt").control.value);

        FormScreens.tapMenu(form, R.id.itemSave);
        // The positive button closes the save confirmation.
        press(dialogWith("WO-0001 was saved."), true);
        // opened again, the record holds the values picked
        DynamicActivity again = openRecord(list, "WO-0001");
        assertEquals("07.04.2025", field(again, 0, "PlannedDate").control.value);
        assertEquals("09:05", field(again, 0, "PlannedTime").control.value);
        assertEquals("04.03.2025 14:30", field(again, 0, "StartedAt").control.value);

        // a new date whose time dialog is cancelled keeps the time it had
        FormTemplate1Fragment againPage = page(again, FormTemplate1Fragment.class);
        tap(row(againPage, "Started at"));
        pickDate(again, "Started at", 2025, 2, 5);
        // Waits for the time dialog to take over the tag from the date dialog before cancelling
        // it.
        waitFor(() -> again.getFragmentManager().findFragmentByTag("Started at") instanceof TimePickerDialog);
        ((TimePickerDialog) again.getFragmentManager().findFragmentByTag("Started at")).getDialog().cancel();
        idle();
        // Only the date changed, to March 5, and the earlier 14:30 stayed.
        assertEquals("05.03.2025 14:30", field(again, 0, "StartedAt").control.value);
        assertEquals("05.03.2025 14:30", text(row(againPage, "Started at"), R.id.TxtDescription));
    }

    @Test
    public void aDateCriteriaFiltersByItsOperator() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        // The screen's second page is the filter form, and selecting tab 1 brings it forward.
        FilterTemplate1Fragment filter = (FilterTemplate1Fragment) DynamicScreens.page(screen, 1);
        selectTab(screen, 1);
        tap(row(filter, "Planned from"));
        // Month 2 is March, so the criteria reads 20.03.2025.
        pickDate(screen, "Planned from", 2025, 2, 20);
        assertEquals("20.03.2025", text(row(filter, "Planned from"), R.id.TxtDescription));
        FormScreens.tapMenu(screen, R.id.filterItems);
        // "bigger than or equal": the work planned on or after 20.03.2025
        assertCodes(screen, List.of("WO-0012", "WO-0011", "WO-0010", "WO-0009", "WO-0008"));
    }

    /** Answers the date dialog the control opened (tagged with its header) as its OK button would. */
    private static void pickDate(Activity screen, String header, int year, int month, int day) throws InterruptedException {
        DatePickerDialog[] dialog = new DatePickerDialog[1];
        waitFor(() -> (dialog[0] = (DatePickerDialog) screen.getFragmentManager().findFragmentByTag(header)) != null);
        // Calling the listener directly stands for the OK button, without touching the dialog's
        // views.
        dialog[0].getOnDateSetListener().onDateSet(dialog[0], year, month, day);
        dialog[0].dismiss();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void pickTime(Activity screen, String header, int hour, int minute) throws InterruptedException {
        TimePickerDialog[] dialog = new TimePickerDialog[1];
        // The instanceof check comes first because the date dialog may still hold the tag, and
        // casting it would fail.
        waitFor(() -> screen.getFragmentManager().findFragmentByTag(header) instanceof TimePickerDialog
                && (dialog[0] = (TimePickerDialog) screen.getFragmentManager().findFragmentByTag(header)) != null);
        // Seconds are always 0, since the stored format keeps hours and minutes only.
        dialog[0].getOnTimeSetListener().onTimeSet(dialog[0], hour, minute, 0);
        dialog[0].dismiss();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}

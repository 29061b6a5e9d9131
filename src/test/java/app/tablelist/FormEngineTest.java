package app.tablelist;

import static app.tablelist.FormScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The form's event engine on a form the screen gets as a template: a calculation (EvalEx) that
 * runs only while its condition holds, a set-data event and a question whose answer runs its own
 * events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class FormEngineTest extends ServerTestBase {

    private static final String FORM = "[{'Template':400,'Index':0,'Text':'Costs','Areas':[{'Type':1,'Fields':[["
            + "{'ControlType':2,'Control':{'Id':'Quantity','Value':'2','Attribute':{'Placeholder':'Quantity'},'Events':["
            + "  {'ProcessType':3,'ControlId':'Total','Formula':'Quantity*Price','FormulaKeys':['Quantity','Price'],"
            + "   'Conditions':[{'FirstControlId':'[Quantity]','ConditionType':3,'ValueType':2,'SecondControlId':'[Minimum]','WarningMessage':'above minimum'}]}]}},"
            + "{'ControlType':2,'Control':{'Id':'Price','Value':'10,5','Attribute':{'Placeholder':'Price'}}},"
            + "{'ControlType':2,'Control':{'Id':'Minimum','Value':'1','Attribute':{'Placeholder':'Minimum'}}},"
            + "{'ControlType':2,'Control':{'Id':'Total','Value':'','Attribute':{'Placeholder':'Total'}}},"
            + "{'ControlType':5,'Control':{'Id':'Done','Value':'false','Attribute':{'Placeholder':'Done'},'Events':["
            + "  {'ProcessType':1,'ControlId':'Note','SourceValueControlId':'Quantity'},"
            + "  {'ProcessType':5,'QuestionMessage':'Copy the total?','YesActionEvent':[{'ProcessType':1,'ControlId':'Note','SourceValueControlId':'Total'}]}]}},"
            + "{'ControlType':2,'Control':{'Id':'Note','Value':'','Attribute':{'Placeholder':'Note'}}}"
            + "]]}]}]";

    @Test
    public void calculationConditionSetDataAndQuestion() throws Exception {
        Activity main = Launcher.signIn("demo", "demo123");
        Intent intent = new Intent(main, DynamicActivity.class);
        // the server sends every attribute flag
        intent.putExtra("TabTemplate", FORM.replace("'Attribute':{", "'Attribute':{'IsRequired':false,'IsServiceUsed':false,'IsCallBackUsed':false,"
                + "'IsRequiredWithParameters':false,'IsConditional':false,").replace('\'', '"'));
        main.startActivity(intent);
        DynamicActivity form = shown((DynamicActivity) Launcher.next());
        FormTemplate1Fragment page = page(form, FormTemplate1Fragment.class);

        type(form, page, "Quantity", "3");
        waitFor(() -> "31,500".equals(field(form, 0, "Total").control.value));
        assertEquals("31,500", field(form, 0, "Total").control.value);

        // 0 is not above the minimum: the calculation's condition fails and the total stays
        type(form, page, "Quantity", "0");
        assertEquals("31,500", field(form, 0, "Total").control.value);

        // ticking Done copies the quantity to the note, then asks; yes copies the total instead
        row(page, "Done").performClick();
        waitFor(() -> "0".equals(field(form, 0, "Note").control.value));
        assertEquals("0", field(form, 0, "Note").control.value);
        Dialog question = dialogWith("Copy the total?");
        assertNotNull(question);
        ((MaterialDialog) question).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> "31,500".equals(field(form, 0, "Note").control.value));
        assertEquals("31,500", field(form, 0, "Note").control.value);
        assertEquals("true", field(form, 0, "Done").control.value);
    }

    private static void type(DynamicActivity form, FormTemplate1Fragment page, String header, String text) throws InterruptedException {
        ((EditText) row(page, header).findViewById(R.id.TxtEditable)).setText(text);
        waitFor(() -> text.equals(field(form, 0, header).control.value));
        assertEquals(text, field(form, 0, header).control.value);
    }
}

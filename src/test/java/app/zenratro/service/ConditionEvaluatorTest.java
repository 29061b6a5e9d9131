/*
 * Checks ConditionEvaluator through the application's singleton. The field and condition helpers
 * build bare models, and evaluate passes a field list and a condition to the evaluator, which
 * returns a warning string or "". Events are tested separately through shouldRunEvent, which
 * compares an event's stored run type with the requested one.
 */
package app.zenratro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrabex.zenratro.AppTestBase;
import com.solrabex.zenratro.restApi.models.boysController.Condition;
import com.solrabex.zenratro.restApi.models.boysController.Event;
import com.solrabex.zenratro.restApi.models.boysController.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import app.enums.RunCondition;

/** Form conditions: a warning when the condition (and its whole chain) holds, nothing otherwise. */
@RunWith(RobolectricTestRunner.class)
public class ConditionEvaluatorTest extends AppTestBase {

    /**
     * The control id is the name a condition refers to in brackets, so field("State", ...) is what
     * "[State]" reads.
     */
    private static Field field(String id, String value) {
        Field field = new Field();
        field.control.id = id;
        field.control.value = value;
        return field;
    }

    /**
     * The operator and value type are the raw integers the evaluator reads, and second is a
     * literal to compare against. A chain is built by setting the returned condition's own
     * condition field afterwards.
     */
    private static Condition condition(String first, int operator, int valueType, String second, String warning) {
        Condition condition = new Condition();
        condition.firstControlId = first;
        condition.conditionType = operator;
        condition.valueType = valueType;
        condition.secondControlId = second;
        condition.warningMessage = warning;
        return condition;
    }

    /**
     * Fetches the singleton on each call, so every assertion goes through the same instance.
     */
    private String evaluate(List<Field> fields, Condition condition) {
        return ConditionEvaluator.getInstance(RuntimeEnvironment.getApplication()).evaluate(fields, condition);
    }

    @Test
    public void stringConditionsCompareFieldValuesAndJoinedControls() {
        List<Field> fields = Arrays.asList(field("State", "Open"), field("First", "x"), field("Second", "y"));
        assertEquals("still open", evaluate(fields, condition("[State]", 1, 0, "Open", "still open")));
        assertEquals("", evaluate(fields, condition("[State]", 2, 0, "Open", "changed")));
        // "[First + Second]" joins the two values with a space, giving "x" + " " + "y" = "x y",
        // which matches the literal.
        assertEquals("joined", evaluate(fields, condition("[First + Second]", 1, 0, "x y", "joined")));
        // an unknown control resolves to a notice text, so it never counts as empty
        assertEquals("", evaluate(fields, condition("[Missing]", 7, 0, null, "empty")));
    }

    @Test
    public void chainedConditionWarnsOnlyWhenEveryLinkHolds() {
        // Integer-typed outer link on Count with an inner text link on Note. Count 7 with an empty
        // Note returns the inner message, not "outer". Count 3 breaks the outer link, and Note
        // "why" breaks the inner one, so both give "".
        Condition chain = condition("[Count]", 3, 1, "5", "outer");
        chain.condition = condition("[Note]", 7, 0, null, "count above 5 needs a note");
        assertEquals("count above 5 needs a note", evaluate(Arrays.asList(field("Count", "7"), field("Note", "")), chain));
        assertEquals("", evaluate(Arrays.asList(field("Count", "3"), field("Note", "")), chain));
        assertEquals("", evaluate(Arrays.asList(field("Count", "7"), field("Note", "why")), chain));
    }

    @Test
    public void eventsRunByTheirRunType() {
        ConditionEvaluator evaluator = ConditionEvaluator.getInstance(RuntimeEnvironment.getApplication());
        Event userEvent = new Event();
        userEvent.eventRunType = RunCondition.UserRunEvent.getValue();
        Event systemEvent = new Event();
        systemEvent.eventRunType = RunCondition.SystemRunEvent.getValue();
        Event never = new Event();
        never.eventRunType = RunCondition.NoRunEvent.getValue();

        assertTrue(evaluator.shouldRunEvent(userEvent, RunCondition.UserRunEvent));
        assertFalse(evaluator.shouldRunEvent(userEvent, RunCondition.SystemRunEvent));
        assertTrue(evaluator.shouldRunEvent(systemEvent, RunCondition.SystemRunEvent));
        assertFalse(evaluator.shouldRunEvent(systemEvent, RunCondition.UserRunEvent));
        // An event stored as NoRunEvent is not run even when AlwaysRunEvent is requested.
        assertFalse(evaluator.shouldRunEvent(never, RunCondition.AlwaysRunEvent));
    }
}

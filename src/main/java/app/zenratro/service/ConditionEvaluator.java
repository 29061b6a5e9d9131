/*
 * Checks form rules and decides whether events may run. evaluate turns a condition's two operands
 * into strings through resolveValue and findField, then picks a typed comparer from the
 * condition's value type. On a match it either follows the nested condition or returns the warning
 * message, so a chain warns only when every link matches. Each comparer reads the operator from
 * conditionType and returns false for operators it does not handle and for any exception thrown
 * inside it, including one from parse. getInstance stores the given context in a static field that
 * evaluate later hands to AppHelper.
 */
package app.zenratro.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import br.com.zbra.androidlinq.Linq;

import com.solrabex.zenratro.restApi.models.boysController.Condition;
import com.solrabex.zenratro.restApi.models.boysController.Event;
import com.solrabex.zenratro.restApi.models.boysController.Field;

import java.util.Date;
import java.util.List;

import app.enums.FilterOperator;
import app.enums.DataType;
import app.enums.RunCondition;

import app.ui.AppHelper;

public class ConditionEvaluator extends ApiProvider {
    /**
     * Created once when the class loads; every getInstance call returns this same object.
     */
    @SuppressLint("StaticFieldLeak")
    private static ConditionEvaluator instance = new ConditionEvaluator();
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    private ConditionEvaluator() {
    }

    public static ConditionEvaluator getInstance(Context mContext) {
        // Each call replaces the shared context, so evaluate uses whichever context was passed
        // most recently, by any caller.
        context = mContext;
        return instance;
    }

    /**
     * Only Equals and NotEqual give a result. A null first value throws inside the try, which
     * leaves false even for NotEqual. A null second value with a non-null first value makes equals
     * false, so NotEqual is true.
     */
    private boolean compareBoolean(Boolean value1, Boolean value2, Condition condition) {
        boolean result = false;
        try {
            FilterOperator filterOperator = FilterOperator.parse(condition.conditionType);

            switch (filterOperator) {
                case Equals:
                    result = value1.equals(value2);
                    break;
                case NotEqual:
                    result = !value1.equals(value2);
                    break;
                case BiggerThan:
                case BiggerThanOrEqual:
                case LessThan:
                case LessThanOrEqual:
                case IsNullOrEmpty:
                case IsNullOrEmptyNot:
                default:
                    break;
            }
        } catch (Exception ignored) {

        }
        return result;
    }

    /**
     * Ordering operators unbox both values, so a null operand throws and the method returns false.
     * Equals uses Double.equals, which treats NaN as equal to itself and 0.0 as different from
     * -0.0, unlike the numeric comparison.
     */
    private boolean compareDouble(Double value1, Double value2, Condition condition) {
        boolean result = false;
        try {
            FilterOperator filterOperator = FilterOperator.parse(condition.conditionType);

            switch (filterOperator) {
                case BiggerThan:
                    result = value1 > value2;
                    break;
                case BiggerThanOrEqual:
                    result = value1 >= value2;
                    break;
                case LessThan:
                    result = value1 < value2;
                    break;
                case LessThanOrEqual:
                    result = value1 <= value2;
                    break;
                case Equals:
                    result = value1.equals(value2);
                    break;
                case NotEqual:
                    result = !value1.equals(value2);
                    break;
                case IsNullOrEmpty:
                case IsNullOrEmptyNot:
                default:
                    break;
            }
        } catch (Exception ignored) {

        }
        return result;
    }

    private boolean compareInteger(Integer value1, Integer value2, Condition condition) {
        boolean result = false;

        // Only the first value is guarded. A null second value still throws on unboxing for the
        // ordering operators and gives false, while NotEqual returns true because
        // Integer.equals(null) is false.
        if (value1 == null)
            return false;

        try {
            FilterOperator filterOperator = FilterOperator.parse(condition.conditionType);

            switch (filterOperator) {
                case BiggerThan:
                    result = value1 > value2;
                    break;
                case BiggerThanOrEqual:
                    result = value1 >= value2;
                    break;
                case LessThan:
                    result = value1 < value2;
                    break;
                case LessThanOrEqual:
                    result = value1 <= value2;
                    break;
                case Equals:
                    result = value1.equals(value2);
                    break;
                case NotEqual:
                    result = !value1.equals(value2);
                    break;
                case IsNullOrEmpty:
                case IsNullOrEmptyNot:
                default:
                    break;
            }
        } catch (Exception ignored) {

        }

        return result;
    }

    /**
     * IsNullOrEmpty and IsNullOrEmptyNot look only at the first value, so they work when no second
     * control id was given and the second value is the empty string. Equals is case-sensitive, and
     * the ordering operators always give false.
     */
    private boolean compareString(String value1, String value2, Condition condition) {
        boolean result = false;

        try {
            FilterOperator filterOperator = FilterOperator.parse(condition.conditionType);

            switch (filterOperator) {
                case Equals:
                    result = value1.equals(value2);
                    break;
                case NotEqual:
                    result = !value1.equals(value2);
                    break;
                case IsNullOrEmpty:
                    result = TextUtils.isEmpty(value1);
                    break;
                case IsNullOrEmptyNot:
                    result = !TextUtils.isEmpty(value1);
                    break;
                case BiggerThan:
                case BiggerThanOrEqual:
                case LessThan:
                case LessThanOrEqual:
                default:
                    break;
            }
        } catch (Exception ignored) {

        }

        return result;
    }

    /**
     * Dates compare to the millisecond through after, before and equals. The or-equal cases add an
     * equals check because after and before are strict. Example: two Dates of the same instant
     * give false for BiggerThan and true for BiggerThanOrEqual.
     */
    private boolean compareDate(Date value1, Date value2, Condition condition) {
        boolean result = false;
        try {
            FilterOperator filterOperator = FilterOperator.parse(condition.conditionType);

            switch (filterOperator) {
                case BiggerThan:
                    result = value1.after(value2);
                    break;
                case BiggerThanOrEqual:
                    result = value1.after(value2) || value1.equals(value2);
                    break;
                case LessThan:
                    result = value1.before(value2);
                    break;
                case LessThanOrEqual:
                    result = value1.before(value2) || value1.equals(value2);
                    break;
                case Equals:
                    result = value1.equals(value2);
                    break;
                case NotEqual:
                    result = !value1.equals(value2);
                    break;
                case IsNullOrEmpty:
                case IsNullOrEmptyNot:
                default:
                    break;
            }
        } catch (Exception ignored) {

        }
        return result;
    }

    // A value in brackets names one or more control ids joined by '+'; their values are joined with spaces.
    private String resolveValue(List<Field> fields, String controlValue) {
        StringBuilder result = new StringBuilder();
        Field searchedField;

        // Only a leading '[' marks a reference; anything else, the empty string included, is
        // returned unchanged as a literal operand.
        if (controlValue.startsWith("[")) {
            // Drops the first and last characters and treats the last as the closing bracket, so
            // '[qty]' becomes 'qty'.
            String cleanValue = controlValue.substring(1, controlValue.length() - 1);
            if (cleanValue.contains("+")) {
                // Spaces are removed before splitting, so '[first + last]' gives the ids 'first'
                // and 'last'. With values 'Ada' and 'King' the result is 'Ada King'. A field with
                // an empty value still adds its separating space.
                String[] splits = cleanValue.replace(" ", "").split("\\+");
                for (int i = 0; i < splits.length; i++) {
                    String split = splits[i];
                    searchedField = findField(fields, split);
                    // An unknown id is written into the result followed by a fixed message, so the
                    // comparison then sees that text in place of a value.
                    if (searchedField == null) {
                        result.append(split);
                        result.append(" alan yok. Servis yöneticinize danışın.");
                    } else {
                        // The first id replaces the builder instead of appending to it; each later
                        // id is added after a single space.
                        if (i == 0)
                            result = new StringBuilder(TextUtils.isEmpty(searchedField.control.value)
                                    ? ""
                                    : searchedField.control.value);
                        else
                            result.append(" ").append(TextUtils.isEmpty(searchedField.control.value)
                                    ? ""
                                    : searchedField.control.value);
                    }
                }
            } else {
                searchedField = findField(fields, cleanValue);
                if (searchedField == null) {
                    result.append(cleanValue + " alan yok. Servis yöneticinize danışın.");
                } else {
                    result = new StringBuilder(TextUtils.isEmpty(searchedField.control.value)
                            ? ""
                            : searchedField.control.value);
                }
            }
        } else {
            result = new StringBuilder(controlValue);
        }

        return result.toString();
    }

    /**
     * Linear scan that returns the first field whose control id equals the given id, or null when
     * none does. With duplicate ids the earlier field wins.
     */
    private Field findField(List<Field> fields, String controlId) {
        return Linq.stream(fields)
                .where(f -> matchesControlId(controlId, f))
                .select(f -> asField(f))
                .firstOrNull();
    }

    /**
     * Exact, case-sensitive equality on the field's control id.
     */
    private static  boolean matchesControlId(String name, Field f) {
        return f.control.id.equals(name);
    }

    /**
     * Identity projection for findField's select, so the stream yields the matching Field objects
     * themselves.
     */
    private static  Field asField(Field v) {
        return v;
    }

    /**
     * Returns the warning message of the deepest matched condition. It returns the empty string
     * when any link fails or the value type has no branch. Example: Integer type, first id '[qty]'
     * holding '5', second id '3', operator BiggerThan: 5 > 3 matches, so the warning message is
     * returned; with a nested condition, that condition's result is returned instead.
     */
    @SuppressWarnings({"ConstantConditions"})
    public String evaluate(List<Field> fields, Condition condition) {
        String result = "";

        String value = resolveValue(fields, condition.firstControlId);
        String targetValue = "";
        // Without a second id the target stays the empty string, and that is what parseValue or
        // the string comparer then receives.
        if (condition.secondControlId != null) {
            targetValue = resolveValue(fields, condition.secondControlId);
        }

        // Date, DateTime and Time share one branch; the value type itself is also handed to
        // parseValue with the wanted class.
        DataType dataType = DataType.parse(condition.valueType);
        switch (dataType) {
            case Bool:
                if (compareBoolean(AppHelper.getInstance(context).parseValue(condition.valueType, value, Boolean.class),
                        AppHelper.getInstance(context).parseValue(condition.valueType, targetValue, Boolean.class), condition)) {
                    // A nested condition replaces this warning, so it must match as well for any
                    // message to come back.
                    if (condition.condition != null) {
                        result = evaluate(fields, condition.condition);
                    } else
                        result = condition.warningMessage;
                }
                break;
            case DateTime:
            case Date:
            case Time:
                if (compareDate(AppHelper.getInstance(context).parseValue(condition.valueType, value, Date.class),
                        AppHelper.getInstance(context).parseValue(condition.valueType, targetValue, Date.class), condition)) {
                    if (condition.condition != null) {
                        result = evaluate(fields, condition.condition);
                    } else
                        result = condition.warningMessage;
                }
                break;
            case Double:
                if (compareDouble(AppHelper.getInstance(context).parseValue(condition.valueType, value, Double.class),
                        AppHelper.getInstance(context).parseValue(condition.valueType, targetValue, Double.class), condition)) {
                    if (condition.condition != null) {
                        result = evaluate(fields, condition.condition);
                    } else
                        result = condition.warningMessage;
                }
                break;
            case Integer:
                if (compareInteger(AppHelper.getInstance(context).parseValue(condition.valueType, value, Integer.class),
                        AppHelper.getInstance(context).parseValue(condition.valueType, targetValue, Integer.class), condition)) {
                    if (condition.condition != null) {
                        result = evaluate(fields, condition.condition);
                    } else
                        result = condition.warningMessage;
                }
                break;
            case String:
                // Strings are compared as resolved, without going through parseValue.
                if (compareString(value, targetValue, condition)) {
                    if (condition.condition != null) {
                        result = evaluate(fields, condition.condition);
                    } else
                        result = condition.warningMessage;
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Starts from whether the event is marked something other than NoRunEvent. It then blocks
     * user-run events outside a user run and system-run events inside one. Example: runCondition
     * SystemRunEvent with a user-run event gives false; the same event with runCondition
     * UserRunEvent gives true. Events of any other run type are not blocked by either clause.
     */
    public boolean shouldRunEvent(Event event, RunCondition runCondition) {
        boolean shouldRun = !event.eventRunType.equals(RunCondition.NoRunEvent.getValue());

        if (
                (!runCondition.equals(RunCondition.UserRunEvent) && event.eventRunType.equals(RunCondition.UserRunEvent.getValue())) ||
                        (runCondition.equals(RunCondition.UserRunEvent) && event.eventRunType.equals(RunCondition.SystemRunEvent.getValue()))) {
            shouldRun = false;
        }

        return shouldRun;
    }


}

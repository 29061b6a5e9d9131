package app.ui;

import java.lang.reflect.Field;

/**
 * Reads and writes a public field found by name, e.g. Control.class.getField("text"), on a given
 * object. The form and filter pages use it to copy one control property into another.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    public static Object getFieldValue(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setFieldValue(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

/* Stand-in for Aspose.Email's com.aspose.email.system.Enum (commercial library, not on Maven Central):
 * names and values of the public static int constants of a constants class such as
 * MapiPropertyType or StandardIpmFolder, read by reflection. */
package com.aspose.email.system;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class Enum {

    private Enum() {
    }

    private static List<Field> constants(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && (field.getType() == int.class || field.getType() == long.class)) {
                fields.add(field);
            }
        }
        return fields;
    }

    public static String[] getNames(Class<?> type) {
        return constants(type).stream().map(Field::getName).toArray(String[]::new);
    }

    /** The value of the constant called name; IllegalArgumentException when there is none. */
    public static long getValue(Class<?> type, String name) {
        for (Field field : constants(type)) {
            if (field.getName().equals(name)) {
                try {
                    return field.getLong(null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No constant " + name + " in " + type.getName());
    }

    /** The name of the constant with that value, or null when there is none. */
    public static String getName(Class<?> type, long value) {
        for (Field field : constants(type)) {
            try {
                if (field.getLong(null) == value) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}

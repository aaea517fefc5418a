/*
 * Lists the value kinds the interpreter handles, each tied to a Java class and to names accepted
 * in expressions. getType(Class) maps a runtime class to its kind, which ExprValue.isSupported
 * relies on, and getType(String) resolves a type name.
 */
package org.talend.maplang.el.interpreter.api;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Arrays;

public enum ExprValueType {
    BIGDECIMAL(BigDecimal.class, "BigDecimal", "Decimal", "Dec"),
    BYTES(byte[].class, "Bytes"),
    DATETIME(OffsetDateTime.class, "DateTime"),
    DATE(LocalDate.class, "Date"),
    TIME(LocalTime.class, "Time"),
    INTEGER(Integer.class, "Integer", "Int"),
    LONG(Long.class, "Long"),
    FLOAT(Float.class, "Float"),
    DOUBLE(Double.class, "Double"),
    STRING(String.class, "String"),
    BOOLEAN(Boolean.class, "Boolean", "Bool"),
    /**
     * NULL has no class, so the class lookup returns it only for a null argument.
     */
    NULL("Null");

    private Class<?> valueClass;

    private String[] labels;

    ExprValueType(String... labels) {
        this(null, labels);
    }

    ExprValueType(Class<?> valueClass, String... labels) {
        this.valueClass = valueClass;
        this.labels = labels;
    }

    public Class<?> getValueClass() {
        return valueClass;
    }

    public static ExprValueType getType(Class<?> valueClass) {
        if (valueClass == null) {
            return NULL;
        }
        for (ExprValueType valueType : ExprValueType.values()) {
            // Uses exact equality, so a subclass or a primitive class such as int.class yields
            // null, not a kind.
            if (valueClass.equals(valueType.getValueClass())) {
                return valueType;
            }
        }
        return null;
    }

    /**
     * Get pseudo type by name
     *
     * @param label
     * @return
     */
    public static ExprValueType getType(String label) {
        for (ExprValueType valueType : ExprValueType.values()) {
            // Matching ignores case, so "dec" or "DECIMAL" gives BIGDECIMAL, and an unknown name
            // gives null.
            boolean contains = Arrays.stream(valueType.labels).anyMatch(label::equalsIgnoreCase);
            if (contains) return valueType;
        }
        return null;
    }
}

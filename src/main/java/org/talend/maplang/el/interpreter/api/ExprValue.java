package org.talend.maplang.el.interpreter.api;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.temporal.Temporal;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * It is a value; along with raw/primitive types, it can be null, used for parameters of {@link ExprLangFunction}
 */
public interface ExprValue extends Comparable<ExprValue> {

    /**
     * Check if the given raw/primitive is supported in MapLang
     *
     * @param value
     * @return true  - for supported
     *          false - for unsupported
     */
    static boolean isSupported(Object value) {
        // Null always counts as supported. Otherwise the exact runtime class must equal one of the
        // ExprValueType value classes. Subclasses, primitive array types other than byte[], and
        // types such as Short or BigInteger give false.
        return value == null || ExprValueType.getType(value.getClass()) != null;
    }

    /**
     * Addition operation
     *
     * @param operand
     * @return
     */
    ExprValue add(ExprValue operand);

    /**
     * Subtraction operation
     *
     * @param operand
     * @return
     */
    ExprValue subtract(ExprValue operand);

    /**
     * Multiplication operation
     *
     * @param operand
     * @return
     */
    ExprValue multiply(ExprValue operand);

    /**
     * Division operation
     *
     * @param operand
     * @return
     */
    ExprValue divide(ExprValue operand);

    /**
     * Modulo operation
     *
     * @param operand
     * @return
     */
    ExprValue modulo(ExprValue operand);

    /**
     * Or operation: logical OR when both this value and operand are boolean; bitwise OR when both this value and operand are integers
     *
     * @param operand
     * @return
     */
    ExprValue or(ExprValue operand);

    /**
     * And operation: and logical AND when both this value and operand are boolean; bitwise AND when both this value and operand are integers
     *
     * @param operand
     * @return
     */
    ExprValue and(ExprValue operand);

    /**
     * Not operation, used to calculate logical NOT when this value is a boolean; bitwise complement when this value is an integer
     *
     * @return
     */
    ExprValue not();

    /**
     * Compare this operand with the given operand according to the comparison type
     *
     * @param type    comparison type
     * @param operand
     * @return true if the comparison holds, otherwise false.
     */
    boolean compareTo(ELNodeType type, ExprValue operand);

    /**
     * Check if this operand is between the given operands according to the comparison type
     *
     * @param type    comparison type
     * @param operand
     * @return true is between operands otherwise false.
     */
    boolean compareTo(ELNodeType type, ExprValue operand, ExprValue operand2);

    /**
     * Convert to raw or primitive value of the given value type
     *
     * @param valueType
     * @return
     */
    Object toValue(ExprValueType valueType);

    ExprValue convertStringOperandToNumericIfPossible();

    /**
     * @return raw or primitive value
     */
    BigDecimal bigDecimalValue();

    byte[] bytesValue();

    Integer intValue();

    Long longValue();

    Float floatValue();

    Double doubleValue();

    String stringValue();

    Boolean booleanValue();

    LocalDate dateValue();

    /**
     * @return OffsetDateTime type of value
     */
    OffsetDateTime dateTimeValue();

    LocalTime timeValue();

    /**
     * @return the date-time value as a Temporal; an OffsetDateTime unless an implementation keeps
     *         date-times in another form
     */
    default Temporal dateTimeAsTemporalValue() {
        return dateTimeValue();
    }

    /**
     * @return the time value as a Temporal; a LocalTime unless an implementation keeps times in
     *         another form
     */
    default Temporal timeAsTemporalValue() {
        return timeValue();
    }

    /**
     * Equality as the = operator sees it (1 equals 1.0, null equals null); values that cannot be
     * compared are not equal.
     *
     * @param operand the other value
     * @return true when both values are equal
     */
    default boolean isEqualTo(ExprValue operand) {
        try {
            return compareTo(ELNodeType.EQUAL, operand);
        } catch (ExprValueException e) {
            return false;
        }
    }

    boolean hasValue();

    /**
     * Return raw value
     *
     * @return
     */
    Object getValue();

    /**
     * Return raw value with expected type
     *
     * @param expectedValueType
     * @return
     */
    default Object getValue(ExprValueType expectedValueType) {
        // Conversion is left to the typed getters. This switch only picks the getter for the
        // requested type. A null expectedValueType throws NullPointerException here.
        switch (expectedValueType) {
            case BIGDECIMAL:
                return bigDecimalValue();
            case BOOLEAN:
                return booleanValue();
            case BYTES:
                return bytesValue();
            case DATE:
                return dateValue();
            case DATETIME:
                return dateTimeValue();
            case DOUBLE:
                return doubleValue();
            case FLOAT:
                return floatValue();
            case INTEGER:
                return intValue();
            case LONG:
                return longValue();
            case STRING:
                return stringValue();
            case TIME:
                return timeValue();
            // NULL is the only constant without a case. It yields null when the raw value is null
            // and throws ExprValueException otherwise.
            default:
                if (getValue() == null) {
                    return null;
                } else {
                    throw new ExprValueException(Messages.getMessage("ExprValue.invalidGetValue", expectedValueType));
                }
        }
    }

    /**
     * Return value type of this value
     *
     * @return
     */
    ExprValueType getType();

    /**
     * This and the following checks compare getType() only, not the raw value's class.
     */
    default boolean isBoolean() {
        return getType() == ExprValueType.BOOLEAN;
    }

    /**
     * indicate if this value is BigDecimal type
     *
     * @return
     */
    default boolean isBigDecimal() {
        return getType() == ExprValueType.BIGDECIMAL;
    }

    default boolean isBytes() {
        return getType() == ExprValueType.BYTES;
    }

    /**
     * indicate if this value is LocalDate type
     *
     * @return
     */
    default boolean isDate() {
        return getType() == ExprValueType.DATE;
    }

    default boolean isDateTime() {
        return getType() == ExprValueType.DATETIME;
    }

    default boolean isDouble() {
        return getType() == ExprValueType.DOUBLE;
    }

    default boolean isInteger() {
        return getType() == ExprValueType.INTEGER;
    }

    default boolean isLong() {
        return getType() == ExprValueType.LONG;
    }

    default boolean isTime() {
        return getType() == ExprValueType.TIME;
    }

    default boolean isFloat() {
        return getType() == ExprValueType.FLOAT;
    }

    default boolean isString() {
        return getType() == ExprValueType.STRING;
    }

    default boolean isNull() {
        return getType() == ExprValueType.NULL;
    }

    /**
     * Covers exactly the five number types. STRING, BOOLEAN and BYTES are not numeric, even when a
     * string holds digits.
     */
    default boolean isNumeric() {
        return isFloat() || isLong() || isInteger() || isDouble() || isBigDecimal();
    }

    /**
     * True for DATE, TIME and DATETIME only.
     */
    default boolean isTemporal() {
        return isDate() || isTime() || isDateTime();
    }

    /**
     * True if any listed type matches. With no arguments it returns false.
     */
    default boolean isType(ExprValueType... types) {
        for (ExprValueType type : types) {
            if (type == getType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Negation of isType: with no arguments it returns true.
     */
    default boolean isNotType(ExprValueType... types) {
        for (ExprValueType type : types) {
            if (type == getType()) {
                return false;
            }
        }
        return true;
    }
}

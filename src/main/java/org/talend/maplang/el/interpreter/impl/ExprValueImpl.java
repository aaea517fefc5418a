/*
 * Wraps one runtime value of the expression language together with a type tag, and carries out
 * arithmetic, boolean logic, comparisons and conversions between the supported types. Each
 * instance goes through init, which derives the tag from the value's class with
 * ExprValueType.getType; the String-and-Class constructor first parses literal text through
 * toObject and its numeric helpers, which report overflow and malformed text as
 * ExprValueException. Arithmetic checks the operand types, turns string operands into numbers with
 * convertStringOperandToNumericIfPossible, picks the widest type present in the order BigDecimal,
 * Double, Float, Long, Integer, and wraps the result in a new instance. Comparisons settle null
 * operands first, then check that the type pair is allowed, then rank the pair by a fixed type
 * priority and map the sign to the operator in compareResult. The typed accessors such as intValue
 * and dateValue hold the conversion rules the other methods rely on.
 */
package org.talend.maplang.el.interpreter.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Objects;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.model.ELNodeType;

public class ExprValueImpl implements ExprValue {
    /**
     * Raw Java object held by this instance; init stores it only after its class has mapped to a
     * type, and a null value pairs with the NULL tag.
     */
    protected Object _value;
    /**
     * Type tag derived from the class of _value; after init returns normally it is never null,
     * because an unmapped class throws first.
     */
    protected ExprValueType _type;

    /**
     * Leaves both fields null, so a subclass using this constructor is expected to call init
     * before the value is read; getType and hashCode read the fields directly.
     */
    protected ExprValueImpl() {
        // For internal use only.
    }

    /**
     * Wraps an already built Java object; null becomes a NULL value, and an object whose class
     * ExprValueType does not map raises ExprValueException.
     */
    public ExprValueImpl(Object value) {
        init(value);
    }

    /**
     * Parses literal text into the requested class before wrapping it, for example ("42L",
     * Long.class) becomes the Long 42 through toObject and toLong.
     */
    public ExprValueImpl(String value, Class<?> clazz) {
        this(toObject(value, clazz));
    }

    protected final void init(Object value) {
        if (value == null) {
            _type = ExprValueType.NULL;
        } else {
            // The tag comes from the runtime class only, so an Integer and a Long holding the same
            // number get different tags.
            _type = ExprValueType.getType(value.getClass());
        }
        // A null tag here means the class is not supported; the check runs before _value is
        // assigned, so a rejected object is never stored.
        if (_type == null) {
            throw new ExprValueException(Messages.getMessage("ExprValue.NotSupportedValueClass", value.getClass().getSimpleName()));
        }
        _value = value;
    }

    /**
     * Dispatches on the target class and returns a boxed value of exactly that class, so init
     * later tags it accordingly; each parse failure is turned into an ExprValueException with a
     * message specific to the kind of conversion.
     */
    protected static Object toObject(String value, Class<?> clazz) {
        if (clazz.equals(String.class)) {
            return ExprValueUtils.unQuote(value);
        } else if (clazz.equals(Boolean.class)) {
            // Boolean.valueOf yields true only for "true" in any letter case; any other text,
            // including "1" or "yes", gives false rather than an error.
            return Boolean.valueOf(value);
        } else if (clazz.equals(byte[].class)) {
            // The candidate check runs first so malformed text is reported as invalidHexadecimal
            // instead of failing inside the byte conversion.
            if (!ExprValueUtils.isHexStringCandidate(value)) {
                throw new ExprValueException(Messages.getMessage("ExprValue.invalidHexadecimal", value));
            }
            return ExprValueUtils.hexStringToByteArray(value);
        } else {
            // Only the BigDecimal parse sits in this try, so its NumberFormatException maps to
            // invalidNumericConversion while the helpers below raise their own overflow messages.
            try {
                if (clazz.equals(BigDecimal.class)) {
                    return new BigDecimal(value);
                }
            } catch (NumberFormatException e) {
                throw new ExprValueException(Messages.getMessage("ExprValue.invalidNumericConversion", value), e);
            }

            if (clazz.equals(Float.class)) {
                return toFloat(value);
            } else if (clazz.equals(Double.class)) {
                return toDouble(value);
            } else if (clazz.equals(Integer.class)) {
                return toInteger(value);
            } else if (clazz.equals(Long.class)) {
                return toLong(value);
            }

            // Each java.time parse uses that type's default ISO-8601 formatter; a
            // DateTimeParseException becomes invalidDateTimeConversion.
            try {
                if (clazz.equals(LocalDate.class)) {
                    return LocalDate.parse(value);
                } else if (clazz.equals(OffsetDateTime.class)) {
                    return OffsetDateTime.parse(value);
                } else if (clazz.equals(LocalTime.class)) {
                    return LocalTime.parse(value);
                }
            } catch (DateTimeParseException e) {
                throw new ExprValueException(Messages.getMessage("ExprValue.invalidDateTimeConversion", value), e);
            }
        }
        // Reached for any target class not handled above, such as Short or LocalDateTime.
        throw new ExprValueException(Messages.getMessage("ExprValue.NotSupportedValueClass", clazz.getSimpleName()));
    }

    /**
     * Parses a decimal int; text that Integer.valueOf rejects is classified by
     * checkIntegerOrLongOverflow, which always throws, so the null return below is never reached.
     */
    protected static Integer toInteger(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            // For example "2147483648" is a valid BigInteger but too big for int, giving
            // integerOverflow, while "12a" gives invalidNumericConversion.
            checkIntegerOrLongOverflow(value, "ExprValue.integerOverflow");
            return null;
        }
    }

    /**
     * Accepts one trailing L or l, so "42L" parses as 42; "9223372036854775808" fails
     * Long.valueOf, is a valid BigInteger, and so reports longOverflow.
     */
    protected static Long toLong(String value) {
        String longValue = value;
        if (value.endsWith("L") || value.endsWith("l")) {
            longValue = value.substring(0, value.length() - 1);
        }
        try {
            return Long.valueOf(longValue);
        } catch (NumberFormatException e) {
            checkIntegerOrLongOverflow(longValue, "ExprValue.longOverflow");
            return null;
        }
    }

    /**
     * Distinguishes overflow from malformed text: if BigInteger accepts the digits the number is
     * well formed but out of range, so errorMsg is thrown; if BigInteger rejects it too, the text
     * is reported as an invalid numeric conversion.
     */
    protected static void checkIntegerOrLongOverflow(String value, String errorMsg) {
        try {
            new BigInteger(value);
            throw new ExprValueException(Messages.getMessage(errorMsg));
        } catch (NumberFormatException e) {
            throw new ExprValueException(Messages.getMessage("ExprValue.invalidNumericConversion", value), e);
        }
    }

    /**
     * Strips one trailing F or f, so "3.5f" parses as 3.5; values beyond float range parse to an
     * infinity, which is reported as floatOverflow rather than stored.
     */
    protected static Float toFloat(String value) {
        String floatValue = value;
        if (value.endsWith("F") || value.endsWith("f")) {
            floatValue = value.substring(0, value.length() - 1);
        }
        try {
            Float val = Float.valueOf(floatValue);
            // For example "1e39" exceeds the float range, so Float.valueOf returns Infinity and
            // this branch throws.
            if (Float.isInfinite(val)) {
                throw new ExprValueException(Messages.getMessage("ExprValue.floatOverflow"));
            }
            return val;
        } catch (NumberFormatException e) {
            throw new ExprValueException(Messages.getMessage("ExprValue.invalidNumericConversion", value), e);
        }
    }

    /**
     * Double.valueOf already accepts a trailing d, D, f or F by Java's own number grammar, so no
     * suffix is stripped here; "1e309" parses to Infinity and reports doubleOverflow.
     */
    protected static Double toDouble(String value) {
        try {
            Double val = Double.valueOf(value);
            if (Double.isInfinite(val)) {
                throw new ExprValueException(Messages.getMessage("ExprValue.doubleOverflow"));
            }
            return val;
        } catch (NumberFormatException e) {
            throw new ExprValueException(Messages.getMessage("ExprValue.invalidNumericConversion", value), e);
        }
    }

    /**
     * Rejects any pair with a null, date, time, date-time or boolean operand, and any pair where
     * neither side is numeric, so "5" + "3" fails with errorMsgId while "5" + 3 passes and the
     * string is converted later.
     */
    protected void checkArithmeticOperandTypes(final ExprValue b, String errorMsgId) {
        if (isNull() || b.isNull()
                || isDateTime() || b.isDateTime()
                || isDate() || b.isDate()
                || isTime() || b.isTime()
                || isBoolean() || b.isBoolean()
                || !isNumeric() && !b.isNumeric()) {
            throw new ExprValueException(Messages.getMessage(errorMsgId));
        }
    }

    @Override
    public ExprValue convertStringOperandToNumericIfPossible() {
        if (!isString()) {
            throw new ExprValueException(Messages.getMessage("ExprValue.unsupportedNumericConversion", this));
        }
        String s = (String) getValue();
        // Empty text gets its own message instead of falling through every parse attempt.
        if (s == null || s.isEmpty()) {
            throw new ExprValueException(Messages.getMessage("ExprValue.emptyOrNullNumericConversion"));
        }
        Object value = null;
        try {
            value = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            value = null;
        }

        if (value == null) {
            // The suffix is stripped from s itself, so the later Float, Double and BigDecimal
            // attempts see the text without it.
            if (s.endsWith("l") || s.endsWith("L")) {
                s = s.substring(0, s.length() - 1);
            }
            try {
                value = Long.parseLong(s);
            } catch (NumberFormatException e) {
                value = null;
            }
        }

        // Float is chosen only when the text ends in f or F; without a suffix a decimal such as
        // "1.5" skips to the BigDecimal attempt.
        if (value == null && (s.endsWith("f") || s.endsWith("F"))) {
            try {
                value = Float.parseFloat(s);
            } catch (NumberFormatException e) {
                value = null;
            }
        }

        // Double is chosen only for a d or D suffix or an exponent marker, so "2.5d" and "1E-3"
        // become Double values.
        if (value == null && (s.endsWith("d") || s.endsWith("D") || s.contains("e") || s.contains("E"))) {
            try {
                value = Double.parseDouble(s);
            } catch (NumberFormatException e) {
                value = null;
            }
        }

        // Catches plain decimals and integers beyond long range, for example
        // "99999999999999999999" becomes a BigDecimal.
        if (value == null) {
            try {
                value = new BigDecimal(s);
            } catch (NumberFormatException e) {
                value = null;
            }
        }

        if (value == null) {
            throw new ExprValueException(Messages.getMessage("ExprValue.invalidNumericConversion", s));
        }

        return new ExprValueImpl(value);
    }

    @Override
    public ExprValue add(final ExprValue b) {
        checkArithmeticOperandTypes(b, "ExprValue.invalidSumOperands");
        Object result = null;
        // Conversion runs after the type check, so a string that is not numeric, such as "abc",
        // raises invalidNumericConversion here.
        ExprValue opA = isString() ? convertStringOperandToNumericIfPossible() : this;
        ExprValue opB = b.isString() ? b.convertStringOperandToNumericIfPossible() : b;

        if (opA.isBigDecimal() || opB.isBigDecimal()) {
            result = ((opA.bigDecimalValue()).add(opB.bigDecimalValue()));
        } else if (opA.isDouble() || opB.isDouble()) {
            result = opA.doubleValue() + opB.doubleValue();
            checkFloatOrDoubleOverflow(result);
        } else if (opA.isFloat() || opB.isFloat()) {
            result = opA.floatValue() + opB.floatValue();
            // The float sum is boxed to Float because result is an Object, which is what lets
            // checkFloatOrDoubleOverflow recognise it.
            checkFloatOrDoubleOverflow(result);
        } else {
            try {
                if (opA.isLong() || opB.isLong()) {
                    // addExact throws on overflow instead of wrapping, so Integer.MAX_VALUE + 1
                    // becomes an ExprValueException rather than a negative number.
                    result = Math.addExact(opA.longValue(), opB.longValue());
                } else {
                    result = Math.addExact(opA.intValue(), opB.intValue());
                }
            } catch (ArithmeticException e) {
                throw new ExprValueException(e.getMessage(), e);
            }
        }

        return new ExprValueImpl(result);
    }

    /**
     * Rejects an infinite Float or Double result with the matching overflow message; any other
     * object, including finite values and NaN, passes through.
     */
    protected void checkFloatOrDoubleOverflow(Object value) {
        if (value instanceof Float && Float.isInfinite((Float) value)) {
            throw new ExprValueException(Messages.getMessage("ExprValue.floatOverflow"));
        } else if (value instanceof Double && Double.isInfinite((Double) value)) {
            throw new ExprValueException(Messages.getMessage("ExprValue.doubleOverflow"));
        }
    }

    @Override
    public ExprValue subtract(final ExprValue b) {
        checkArithmeticOperandTypes(b, "ExprValue.invalidSubtractionOperands");
        Object result = null;
        ExprValue opA = isString() ? convertStringOperandToNumericIfPossible() : this;
        ExprValue opB = b.isString() ? b.convertStringOperandToNumericIfPossible() : b;

        if (opA.isBigDecimal() || opB.isBigDecimal()) {
            result = ((opA.bigDecimalValue()).subtract(opB.bigDecimalValue()));
        } else if (opA.isDouble() || opB.isDouble()) {
            result = opA.doubleValue() - opB.doubleValue();
            checkFloatOrDoubleOverflow(result);
        } else if (opA.isFloat() || opB.isFloat()) {
            result = opA.floatValue() - opB.floatValue();
            checkFloatOrDoubleOverflow(result);
        } else {
            try {
                if (opA.isLong() || opB.isLong()) {
                    result = Math.subtractExact(opA.longValue(), opB.longValue());
                } else {
                    result = Math.subtractExact(opA.intValue(), opB.intValue());
                }
            } catch (ArithmeticException e) {
                throw new ExprValueException(e.getMessage(), e);
            }
        }

        return new ExprValueImpl(result);
    }

    @Override
    public ExprValue multiply(final ExprValue b) {
        checkArithmeticOperandTypes(b, "ExprValue.invalidMultiplicationOperands");
        Object result = null;
        ExprValue opA = isString() ? convertStringOperandToNumericIfPossible() : this;
        ExprValue opB = b.isString() ? b.convertStringOperandToNumericIfPossible() : b;

        if (opA.isBigDecimal() || opB.isBigDecimal()) {
            result = ((opA.bigDecimalValue()).multiply(opB.bigDecimalValue()));
        } else if (opA.isDouble() || opB.isDouble()) {
            result = opA.doubleValue() * opB.doubleValue();
            checkFloatOrDoubleOverflow(result);
        } else if (opA.isFloat() || opB.isFloat()) {
            result = opA.floatValue() * opB.floatValue();
            checkFloatOrDoubleOverflow(result);
        } else {
            try {
                if (opA.isLong() || opB.isLong()) {
                    result = Math.multiplyExact(opA.longValue(), opB.longValue());
                } else {
                    result = Math.multiplyExact(opA.intValue(), opB.intValue());
                }
            } catch (ArithmeticException e) {
                throw new ExprValueException(e.getMessage(), e);
            }
        }
        return new ExprValueImpl(result);
    }

    @Override
    public ExprValue divide(final ExprValue b) {
        checkArithmeticOperandTypes(b, "ExprValue.invalidDivisionOperands");
        Object result = null;
        ExprValue opA = isString() ? convertStringOperandToNumericIfPossible() : this;
        ExprValue opB = b.isString() ? b.convertStringOperandToNumericIfPossible() : b;
        try {
            if (opA.isBigDecimal() || opB.isBigDecimal()) {
                result = divide(opA.bigDecimalValue(), opB.bigDecimalValue());
            } else if (opA.isDouble() || opB.isDouble()) {
                // Floating division by zero follows IEEE rules and yields an infinity or NaN,
                // which is returned as computed.
                result = opA.doubleValue() / opB.doubleValue();
            } else if (opA.isFloat() || opB.isFloat()) {
                result = opA.floatValue() / opB.floatValue();
            } else {
                // keep the integer division when the division is exact
                if (opA.isLong() || opB.isLong()) {
                    Long valueA = opA.longValue();
                    Long valueB = opB.longValue();
                    // The remainder test throws ArithmeticException for a zero divisor before any
                    // quotient is computed.
                    if (valueA % valueB == 0) {
                        result = valueA / valueB;
                    } else {
                        // A long divided by a double gives a Double, for example 7L / 2 gives 3.5.
                        result = valueA / valueB.doubleValue();
                    }
                } else {
                    Integer valueA = opA.intValue();
                    Integer valueB = opB.intValue();
                    if (valueA % valueB == 0) {
                        // Exact int quotients stay Integer, for example 6 / 3 gives 2, while 7 / 2
                        // falls to the next branch and gives Float 3.5.
                        result = valueA / valueB;
                    } else {
                        result = valueA / valueB.floatValue();
                    }
                }
            }
        } catch (ArithmeticException e) {
            throw new ExprValueException(e.getMessage(), e);
        }

        return new ExprValueImpl(result);
    }

    /**
     * Tries an exact quotient first; for example 1 / 3 has no terminating expansion, so the retry
     * yields 0.333333333333333333 at scale 18, while 1 / 4 returns 0.25 directly.
     */
    protected BigDecimal divide(BigDecimal a, BigDecimal b) {
        try {
            return a.divide(b);
        } catch (ArithmeticException e) {
            // Non-terminating expansion: divide again with a scale of at least 18,
            // or the larger scale of the operands, rounding half up.
            int maxScale = Math.max(18, Math.max(a.scale(), b.scale()));
            // A zero divisor makes this second divide throw ArithmeticException too, and the
            // caller rewraps it.
            return a.divide(b, maxScale, RoundingMode.HALF_UP);
        }
    }

    @Override
    public ExprValue modulo(final ExprValue b) {
        checkArithmeticOperandTypes(b, "ExprValue.InvalidModuloOperands");
        ExprValue opA = isString() ? convertStringOperandToNumericIfPossible() : this;
        ExprValue opB = b.isString() ? b.convertStringOperandToNumericIfPossible() : b;
        if (opA.isLong() || opB.isLong()) {
            return new ExprValueImpl(opA.longValue() % opB.longValue());
        }
        return new ExprValueImpl(opA.intValue() % opB.intValue());
    }

    @Override
    public ExprValue or(final ExprValue b) {
        // Java's short-circuit means b is not converted when this value is true; a NULL operand
        // that is read makes booleanValue throw.
        return new ExprValueImpl(booleanValue() || b.booleanValue());
    }

    @Override
    public ExprValue and(final ExprValue b) {
        // b is not converted when this value is false, because && stops after the first false
        // operand.
        return new ExprValueImpl(booleanValue() && b.booleanValue());
    }

    @Override
    public ExprValue not() {
        Boolean boolVal = booleanValue();
        // If booleanValue yields null the result is a NULL value, since init maps null to the NULL
        // tag.
        Boolean notBoolVal = (boolVal == null) ? null : !boolVal;
        return new ExprValueImpl(notBoolVal);
    }

    /**
     * Equality is decided by MathUtil.equals rather than by ==, and only unequal pairs are ordered
     * with >, giving 0, 1 or -1.
     */
    protected int compare(double x, double y) {
        if (MathUtil.equals(x, y)) {
            return 0;
        } else if (x > y) {
            return 1;
        }
        return -1;
    }

    /**
     * Same ordering as the two-argument form, with equality judged by MathUtil.equals under the
     * given epsilon.
     */
    protected int compare(double x, double y, double epsilon) {
        if (MathUtil.equals(x, y, epsilon)) {
            return 0;
        } else if (x > y) {
            return 1;
        }
        return -1;
    }

    protected int compare(float x, float y) {
        if (MathUtil.equals(x, y)) {
            return 0;
        } else if (x > y) {
            return 1;
        }
        return -1;
    }

    protected int compare(float x, float y, float epsilon) {
        if (MathUtil.equals(x, y, epsilon)) {
            return 0;
        } else if (x > y) {
            return 1;
        }
        return -1;
    }

    /**
     * Equal contents give 0; otherwise both arrays are read as signed big-endian integers, so
     * {0x01} is greater than {0xFF}, which reads as -1. An empty array makes the BigInteger
     * constructor throw NumberFormatException unless both arrays are empty.
     */
    protected int compare(byte[] x, byte[] y) {
        if (Arrays.equals(x, y)) {
            return 0;
        } else {
            return new BigInteger(x).compareTo(new BigInteger(y));
        }
    }

    /**
     * Only a FLOAT or DOUBLE epsilon is accepted; an Integer epsilon such as 1 is rejected with
     * invalidEpsilon.
     */
    protected void checkCompareEpsilon(ELNodeType opType, ExprValue epsilon) {
        if (!epsilon.isFloat() && !epsilon.isDouble()) {
            throw new ExprValueException(Messages.getMessage("ExprValue.invalidEpsilon", epsilon));
        }
    }

    /**
     * Tolerant comparison is limited to numeric, string and byte operands, and the epsilon must be
     * a float or a double. BigDecimal, double and long operands are compared as doubles; every
     * other numeric mix goes through the float compare with epsilon's float value.
     */
    @Override
    public boolean compareTo(ELNodeType opType, final ExprValue b, final ExprValue epsilon) {
        // Nulls are settled before the type and epsilon checks, so null equals null holds without
        // any epsilon validation.
        if (isNull() || b.isNull()) {
            return compareToNull(opType, b);
        }

        if(!canBeComparedWithEpsilonTo(b)) {
            throw new ExprValueException(Messages.getMessage("ExprValue.invalidOperandTypesInComparisonWithEpsilon",
                                                             getType(),
                                                             b.getType()));
        }

        checkCompareEpsilon(opType, epsilon);

        ExprValue opA = this;
        ExprValue opB = b;
        // Strings are converted only when the other side is numeric, so a non-numeric string
        // paired with a number throws invalidNumericConversion here.
        if (this.isNumeric() || b.isNumeric()) {
            opA = isString() ? convertStringOperandToNumericIfPossible() : opA;
            opB = b.isString() ? b.convertStringOperandToNumericIfPossible() : opB;
        }

        int result;
        if (opA.isBigDecimal() || opB.isBigDecimal()) {
            result = compare(opA.doubleValue(), opB.doubleValue(), epsilon.doubleValue());
        } else if (opA.isDouble() || opB.isDouble()) {
            result = compare(opA.doubleValue(), opB.doubleValue(), epsilon.doubleValue());
        } else if (opA.isFloat() || opB.isFloat()) {
            result = compare(opA.floatValue(), opB.floatValue(), epsilon.floatValue());
        } else {
            // Long pairs are compared as doubles; pairs of narrower integral types are compared as
            // floats with the epsilon's float value.
            if (opA.isLong() || opB.isLong()) {
                result = compare(opA.doubleValue(), opB.doubleValue(), epsilon.doubleValue());
            } else {
                result = compare(opA.floatValue(), opB.floatValue(), epsilon.floatValue());
            }
        }

        return compareResult(opType, result);
    }

    /**
     * Only EQUAL and NOT_EQUAL accept a null operand: null == null is true, null != 5 is true, and
     * null < 5 throws nullOperandInComparison.
     */
    protected boolean compareToNull(ELNodeType opType, final ExprValue b) {
        switch (opType) {
            case EQUAL:
                return this.isNull() && b.isNull();
            case NOT_EQUAL:
                return this.isNull() != b.isNull();
            default:
                throw new ExprValueException(Messages.getMessage("ExprValue.nullOperandInComparison"));
        }
    }

    @Override
    public boolean compareTo(ELNodeType opType, final ExprValue b) {
        if (isNull() || b.isNull()) {
            return compareToNull(opType, b);
        }

        if(!canBeComparedTo(b)) {
            throw new ExprValueException(Messages.getMessage("ExprValue.invalidOperandTypesInComparison",
                                                             getType(),
                                                             b.getType()));
        }

        int result = compare(this, b);

        return compareResult(opType, result);
    }

    @Override
    public int compareTo(final ExprValue b) {
        if (isNull() || b.isNull()) {
            throw new ExprValueException(Messages.getMessage("ExprValue.nullOperandInComparison"));
        }

        if(!canBeComparedTo(b)) {
            throw new ExprValueException(Messages.getMessage("ExprValue.invalidOperandTypesInComparison",
                                                             getType(),
                                                             b.getType()));
        }

        return compare(this, b);
    }

    /**
     * Orders this value against b by the first type found on either side in a fixed priority,
     * BigDecimal, Double, Float, Long, Integer, Boolean, Bytes, DateTime, Date, Time, then String;
     * both sides are read through that type's accessor.
     */
    protected int compare(ExprValue a, final ExprValue b) {
        int result;
        ExprValue opA = this;
        ExprValue opB = b;

        // Two strings are never converted, so "10" compared to "9" is ordered as text and comes
        // first, while "10" compared to Integer 9 becomes 10 against 9 and gives 1.
        if (this.isNumeric() || b.isNumeric()) {
            opA = isString() ? convertStringOperandToNumericIfPossible() : opA;
            opB = b.isString() ? b.convertStringOperandToNumericIfPossible() : opB;
        }

        if (opA.isBigDecimal() || opB.isBigDecimal()) {
            result = opA.bigDecimalValue().compareTo(opB.bigDecimalValue());
        } else if (opA.isDouble() || opB.isDouble()) {
            result = compare(opA.doubleValue(), opB.doubleValue());
        } else if (opA.isFloat() || opB.isFloat()) {
            result = compare(opA.floatValue(), opB.floatValue());
        } else if (opA.isLong() || opB.isLong()) {
            result = opA.longValue().compareTo(opB.longValue());
        } else if (opA.isInteger() || opB.isInteger()) {
            // Bytes paired with an Integer reach this branch before the bytes one, so {0x01, 0x00}
            // compared to 256 reads the array as 256 and gives 0.
            result = opA.intValue().compareTo(opB.intValue());
        } else if (opA.isBoolean() || opB.isBoolean()) {
            result = opA.booleanValue().compareTo(opB.booleanValue());
        } else if (opA.isBytes() || opB.isBytes()) {
            result = compare(opA.bytesValue(), opB.bytesValue());
        } else if (opA.isDateTime() || opB.isDateTime()) {
            result = opA.dateTimeValue().compareTo(opB.dateTimeValue());
        } else if (opA.isDate() || opB.isDate()) {
            result = opA.dateValue().compareTo(opB.dateValue());
        } else if (opA.isTime() || opB.isTime()) {
            result = opA.timeValue().compareTo(opB.timeValue());
        } else {
            result = opA.stringValue().compareTo(opB.stringValue());
        }

        return result;
    }

    /**
     * Maps a compare sign to the operator's truth value; any operator that is not one of the six
     * comparisons throws notComparisonOperator.
     */
    protected boolean compareResult(ELNodeType opType, int result) {
        switch (opType) {
            case EQUAL:
                return result == 0;
            case NOT_EQUAL:
                return result != 0;
            case GREATER_OR_EQUAL:
                return result >= 0;
            case GREATER_THAN:
                return result > 0;
            case LOWER_OR_EQUAL:
                return result <= 0;
            case LOWER_THAN:
                return result < 0;
            default:
                throw new ExprValueException(Messages.getMessage("ExprValue.notComparisonOperator", opType));
        }
    }

    /**
     * Decides which type pairs may be compared, keyed on this value's type, and is not symmetric
     * in general: a STRING accepts any non-null partner, while a DATE accepts only STRING, DATE or
     * DATETIME.
     */
    protected boolean canBeComparedTo(ExprValue b) {
        switch (this.getType()) {
            case STRING:
                return b.isNotType(ExprValueType.NULL);
            case BOOLEAN:
                return b.isType(ExprValueType.BOOLEAN, ExprValueType.STRING);
            case BIGDECIMAL:
            case DOUBLE:
            case FLOAT:
            case INTEGER:
            case LONG:
            case BYTES:
                // Numbers and bytes may meet each other or strings, but not booleans, temporal
                // types or null.
                return b.isNotType(ExprValueType.BOOLEAN,
                                   ExprValueType.DATE,
                                   ExprValueType.TIME,
                                   ExprValueType.DATETIME,
                                   ExprValueType.NULL);
            case DATE:
            case DATETIME:
                // Date and date-time values may be compared with each other and with strings,
                // which dateValue or dateTimeValue parse.
                return b.isType(ExprValueType.STRING,
                                ExprValueType.DATE,
                                ExprValueType.DATETIME);
            case TIME:
                return b.isType(ExprValueType.STRING,
                                ExprValueType.TIME);
            // Covers the NULL tag and any type not listed, so such a value cannot be compared.
            default:
                return false;
        }
    }

    /**
     * Limits tolerant comparison to pairs with a number on at least one side: strings and bytes
     * need a numeric partner, and numbers accept numbers, strings or bytes.
     */
    protected boolean canBeComparedWithEpsilonTo(ExprValue b) {
        switch (this.getType()) {
            case STRING:
            case BYTES:
                return b.isNumeric();
            case BIGDECIMAL:
            case DOUBLE:
            case FLOAT:
            case INTEGER:
            case LONG:
                return b.isNumeric()
                       || b.isType(ExprValueType.STRING, ExprValueType.BYTES);
            default:
                return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ExprValue other = (ExprValue) obj;
        // Tags are compared first, which keeps NULL from matching a non-null value even before the
        // values are checked.
        if (_type != other.getType()) {
            return false;
        }
        if (_value == null) {
            if (other.getValue() != null) {
                return false;
            }
        } else if (!_value.equals(other.getValue())) {
            return false;
        }
        return true;
    }

    @Override
    public BigDecimal bigDecimalValue() {
        if (isNull()) {
            throw new NullExprValueException(Messages.getMessage("ExprValue.cannotCastNull", ExprValueType.BIGDECIMAL));
        }
        if (isBigDecimal()) {
            return (BigDecimal) _value;
        } else if (isBytes()) {
            // Bytes are read as a signed big-endian integer, so {0xFF} gives -1.
            BigInteger b = new BigInteger((byte[]) _value);
            return new BigDecimal(b);
        } else if (isInteger()) {
            return BigDecimal.valueOf((Integer) _value);
        } else if (isLong()) {
            return BigDecimal.valueOf((Long) _value);
        } else if (isFloat()) {
            // The float is widened to double before conversion, so 0.1f becomes
            // 0.10000000149011612.
            return BigDecimal.valueOf((Float) _value);
        } else if (isDouble()) {
            return BigDecimal.valueOf((Double) _value);
        } else if (isString()) {
            return new BigDecimal((String) _value);
        } else if (isBoolean()) {
            // true maps to 1 and false to 0.
            return BigDecimal.valueOf(booleanValue() ? 1 : 0);
        }

        throw new ExprValueException(Messages.getMessage("ExprValue.cannotCastToDecimal", _value));
    }

    @Override
    public byte[] bytesValue() {
        if (isNull()) {
            throw new NullExprValueException(Messages.getMessage("ExprValue.cannotCastNull", ExprValueType.BYTES));
        }
        if (isBytes()) {
            return (byte[]) _value;
        } else if (isBigDecimal()) {
            // Only the integer part survives, as minimal two's-complement bytes, so 300.7 gives
            // {0x01, 0x2C}.
            return bigDecimalValue().toBigInteger().toByteArray();
        } else if (isBoolean()) {
            byte[] array = new byte[1];
            array[0] = (byte) (booleanValue() ? 1 : 0);
            return array;
        } else if (isLong()) {
            // ByteBuffer writes big-endian by default, so Long 1 gives seven zero bytes followed
            // by 0x01.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putLong((Long) _value);
            return buffer.array();
        } else if (isInteger()) {
            return ExprValueUtils.intToByteArray((Integer) _value);
        } else if (isFloat()) {
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.putFloat((Float) _value);
            return buffer.array();
        } else if (isDouble()) {
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putDouble((Double) _value);
            return buffer.array();
        } else if (isString()) {
            return ExprValueUtils.stringToByteArray((String) _value);
        } else if (isDateTime()) {
            // Temporal values are encoded as epoch seconds, epoch days or nanoseconds of the day
            // respectively, each in 8 bytes.
            OffsetDateTime dateTime = ((OffsetDateTime) _value);
            ByteBuffer buffer = ByteBuffer.allocate(8);
            return buffer.putLong(dateTime.toEpochSecond()).array();
        } else if (isDate()) {
            LocalDate date = ((LocalDate) _value);
            ByteBuffer buffer = ByteBuffer.allocate(8);
            return buffer.putLong(date.toEpochDay()).array();
        } else if (isTime()) {
            LocalTime time = ((LocalTime) _value);
            ByteBuffer buffer = ByteBuffer.allocate(8);
            return buffer.putLong(time.toNanoOfDay()).array();
        }
        throw new ExprValueException(Messages.getMessage("ExprValue.cannotCastToBytes", _value));
    }

    @Override
    public Object toValue(ExprValueType dataType) {
        switch (dataType) {
            case STRING:
                return stringValue();
            case BOOLEAN:
                return booleanValue();
            case DOUBLE:
                return doubleValue();
            case FLOAT:
                return floatValue();
            case INTEGER:
                return intValue();
            case LONG:
                return longValue();
            case BIGDECIMAL:
                return bigDecimalValue();
            case BYTES:
                return bytesValue();
            case DATE:
                return  dateValue();
            case DATETIME:
                return dateTimeValue();
            case TIME:
                return  timeValue();
            default:
                // Reached for the NULL tag, which returns the raw value unchanged.
                return _value;
        }
    }

    @Override
    public Integer intValue() {
        if (isNull()) {
            throw new NullExprValueException(Messages.getMessage("ExprValue.cannotCastNull", ExprValueType.INTEGER));
        }
        if (isBigDecimal()) {
            // BigDecimal.intValue drops the fraction and keeps the low 32 bits of the integer
            // part.
            return bigDecimalValue().intValue();
        } else if (isBytes()) {
            return (new BigInteger((byte[]) _value).intValue());
        } else if (isInteger()) {
            return (Integer) _value;
        } else if (isLong()) {
            // Long.intValue keeps the low 32 bits, so 4294967297L gives 1.
            return ((Long) _value).intValue();
        } else if (isString()) {
            // Strings are first parsed to the narrowest numeric type, then narrowed again, so
            // "3.9" gives 3.
            ExprValue numericValue = convertStringOperandToNumericIfPossible();
            return numericValue.intValue();
        } else if (isFloat()) {
            // Float and double are truncated toward zero, so -3.9 gives -3.
            return ((Float) _value).intValue();
        } else if (isDouble()) {
            return ((Double) _value).intValue();
        } else if (isBoolean()) {
            return booleanValue() ? 1 : 0;
        }
        throw new ExprValueException(Messages.getMessage("ExprValue.cannotCastToInteger", _value));
    }

    @Override
    public Long longValue() {
        if (isNull()) {
            throw new NullExprValueException(Messages.getMessage("ExprValue.cannotCastNull", ExprValueType.LONG));
        }
        if (isBigDecimal()) {
            return bigDecimalValue().longValue();
        } else if (isBytes()) {
            return (new BigInteger((byte[]) _value).longValue());
        } else if (isInteger()) {
            return ((Integer) _value).longValue();
        } else if (isLong()) {
            return (Long) _value;
        } else if (isString()) {
            ExprValue numericValue = convertStringOperandToNumericIfPossible();
            return numericValue.longValue();
        } else if (isFloat()) {
            return ((Float) _value).longValue();
        } else if (isDouble()) {
            return ((Double) _value).longValue();
        } else if (isBoolean()) {
            return booleanValue() ? 1L : 0L;
        } else if (isDateTime()) {
            // A date-time gives whole seconds since the epoch, so its sub-second part is dropped.
            OffsetDateTime dateTime = ((OffsetDateTime) _value);
            return dateTime.toEpochSecond();
        } else if (isDate()) {
            LocalDate date = ((LocalDate) _value);
            return date.toEpochDay();
        } else if (isTime()) {
            LocalTime time = ((LocalTime) _value);
            return time.toNanoOfDay();
        }
        throw new ExprValueException(Messages.getMessage("ExprValue.cannotCastToLong", _value));
    }

    @Override
    public Float floatValue() {
        if (isNull()) {
            throw new NullExprValueException(Messages.getMessage("ExprValue.cannotCastNull", ExprValueType.FLOAT));
        }
        if (isBigDecimal()) {
            return bigDecimalValue().floatValue();
        } else if (isBytes()) {
            return (new BigInteger((byte[]) _value).floatValue());
        } else if (isInteger()) {
            return ((Integer) _value).floatValue();
        } else if (isLong()) {
            return ((Long) _value).floatValue();
        } else if (isFloat()) {
            return (Float) _value;
        } else if (isDouble()) {
            return ((Double) _value).floatValue();
        } else if (isString()) {
            ExprValue numericValue = convertStringOperandToNumericIfPossible();
            return numericValue.floatValue();
        } else if (isBoolean()) {
            return booleanValue() ? 1.0f : 0.0f;
        }
        throw new ExprValueException(Messages.getMessage("ExprValue.cannotCastToFloat", _value));
    }

    @Override
    public Double doubleValue() {
        if (isNull()) {
            throw new NullExprValueException(Messages.getMessage("ExprValue.cannotCastNull", ExprValueType.DOUBLE));
        }
        if (isBigDecimal()) {
            return bigDecimalValue().doubleValue();
        } else if (isBytes()) {
            return (new BigInteger((byte[]) _value).doubleValue());
        } else if (isInteger()) {
            return ((Integer) _value).doubleValue();
        } else if (isLong()) {
            return ((Long) _value).doubleValue();
        } else if (isFloat()) {
            return ((Float) _value).doubleValue();
        } else if (isDouble()) {
            return (Double) _value;
        } else if (isString()) {
            ExprValue numericValue = convertStringOperandToNumericIfPossible();
            return numericValue.doubleValue();
        } else if (isBoolean()) {
            return booleanValue() ? 1.0 : 0.0;
        }
        throw new ExprValueException(Messages.getMessage("ExprValue.cannotCastToDouble", _value));
    }

    @Override
    public String stringValue() {
        if (isNull()) {
            return "null";
        }
        if (isBigDecimal()) {
            // toPlainString avoids exponent notation, so 1E+3 prints as "1000".
            return bigDecimalValue().toPlainString();
        }
        if (isInteger() || isLong() || isDouble() || isFloat() || isBoolean() || isDateTime() || isDate() || isTime()) {
            return _value.toString();
        }
        if (isBytes()) {
            return ExprValueUtils.byteArrayToHexString((byte[]) _value);
        }
        return (String) _value;
    }

    @Override
    public Boolean booleanValue() {
        if (isNull()) {
            throw new NullExprValueException(Messages.getMessage("ExprValue.cannotCastNull", ExprValueType.BOOLEAN));
        }
        if (isBigDecimal()) {
            return bigDecimalValue().signum() != 0;
        } else if (isBytes()) {
            byte[] arrayValue = bytesValue();
            return ExprValueUtils.byteArrayToBooleanValue(arrayValue);
        } else if (isInteger()) {
            return intValue() != 0;
        } else if (isLong()) {
            return longValue() != 0L;
        } else if (isFloat()) {
            // Zero for floats is judged through compare, so a value MathUtil.equals treats as
            // equal to 0.0f counts as false.
            return compare(floatValue(), 0.0f) != 0;
        } else if (isDouble()) {
            return compare(doubleValue(), 0.0) != 0;
        } else if (isString()) {
            // Only "true" in any letter case gives true, so "1" or "yes" give false.
            return Boolean.valueOf((String) _value);
        } else if (isBoolean()) {
            return (Boolean) _value;
        }
        throw new ExprValueException(Messages.getMessage("ExprValue.cannotCastToBoolean", _value));
    }

    @Override
    public LocalDate dateValue() {
        if (isNull()) {
            throw new NullExprValueException(Messages.getMessage("ExprValue.cannotCastNull", ExprValueType.DATE));
        }
        if (isString()) {
            return ExprValueUtils.parseToDate((String) _value);
        }
        if (isDate()) {
            return (LocalDate) _value;
        }
        if (isDateTime()) {
            OffsetDateTime dateTime = ((OffsetDateTime) _value);
            // Keeps the local date of the date-time and drops its time and offset.
            return dateTime.toLocalDate();
        }
        if (isLong()) {
            return ExprValueUtils.millisToLocalDate((Long) _value);
        }
        if (isBytes()) {
            // The first 8 bytes are read as a big-endian count of milliseconds; a shorter array
            // makes ByteBuffer.getLong throw BufferUnderflowException.
            ByteBuffer bytevalue = ByteBuffer.wrap((byte[]) _value);
            return ExprValueUtils.millisToLocalDate(bytevalue.getLong());
        }
        if (isInteger()) {
            return ExprValueUtils.epochDayToLocalDate((Integer) _value);
        }
        throw new ExprValueException(Messages.getMessage("ExprValue.cannotCastToDate", _value));
    }

    @Override
    public OffsetDateTime dateTimeValue() {
        if (isNull()) {
            throw new NullExprValueException(Messages.getMessage("ExprValue.cannotCastNull", ExprValueType.DATETIME));
        }
        if (isString()) {
            return ExprValueUtils.parseToDateTime((String) _value);
        }
        if (isDateTime()) {
            return (OffsetDateTime) _value;
        }
        if (isDate()) {
            LocalDate date = ((LocalDate) _value);
            // A date becomes its midnight at the offset ExprValueUtils.getOffset gives for that
            // date and time.
            ZoneOffset offset = ExprValueUtils.getOffset(date, LocalTime.MIDNIGHT);
            LocalDateTime midnight = date.atTime(LocalTime.MIDNIGHT);
            return OffsetDateTime.of(midnight, offset);
        }
        if (isLong()) {
            return ExprValueUtils.millisToDateTime((Long) _value);
        }
        if (isBytes()) {
            return ExprValueUtils.millisToDateTime(new BigInteger((byte[]) _value).longValue());
        }
        if (isBigDecimal()) {
            // BigDecimal.longValue drops any fraction of a millisecond.
            return ExprValueUtils.millisToDateTime(((BigDecimal) _value).longValue());
        }
        throw new ExprValueException(Messages.getMessage("ExprValue.cannotCastToDateTime", _value));
    }

    @Override
    public LocalTime timeValue() {
        if (isNull()) {
            throw new NullExprValueException(Messages.getMessage("ExprValue.cannotCastNull", ExprValueType.TIME));
        }
        if (isString()) {
            return ExprValueUtils.parseToTime((String) _value);
        }
        if (isDateTime()) {
            OffsetDateTime dateTime = ((OffsetDateTime) _value);
            return dateTime.toLocalTime();
        }
        if (isTime()) {
            return (LocalTime) _value;
        }
        if (isInteger()) {
            return ExprValueUtils.millisToLocalTime((Integer) _value);
        }
        throw new ExprValueException(Messages.getMessage("ExprValue.cannotCastToTime", _value));
    }

    @Override
    public boolean hasValue() {
        return !Objects.isNull(_value);
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public ExprValueType getType() {
        return _type;
    }

    @Override
    public String toString() {
        // Byte arrays are shown as hex followed by the type name, for example "0x0A0B: BYTES".
        if (_type == ExprValueType.BYTES) {
            return ExprValueUtils.byteArrayToHexString((byte[]) _value) + ": " + _type.name();
        }
        // Every other type uses stringValue, so a NULL value prints as "null: NULL".
        return stringValue() + ": " + _type.name();
    }

    /**
     * Combines the same two fields that equals compares, so equal values always hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_type == null) ? 0 : _type.hashCode());
        result = prime * result + ((_value == null) ? 0 : _value.hashCode());
        return result;
    }

}

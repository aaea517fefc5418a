/*
 * Holds the metadata and checks that built-in functions share, so a subclass implements only
 * call(Object...). The constructors record the result type or types and, optionally, an argument
 * count range with per-position type names, which the ExprLangFunction getters and
 * isSupportedArgumentType read back. The protected check helpers test an actual argument array and
 * throw with the function's name and a position counted from 1. The context-taking call forwards
 * to call(Object...) without the context. The context-aware helpers convert values through the
 * context's factory, while the other helpers use ExprValueImpl directly.
 */
package org.talend.maplang.el.interpreter.impl.function;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.ExprValueImpl;
import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * Base for built-in functions: holds the name, the declared result type or types, and, when given,
 * the accepted number of arguments and their type names. The check helpers throw
 * ExprLangFunctionException, and their messages number arguments from 1.
 */
public abstract class AbstractExprLangFunction implements ExprLangFunction {

    protected static final Class<?> RESULT_BOOLEAN_CLASS = Boolean.class;

    protected static final Class<?> RESULT_DOUBLE_CLASS = Double.class;

    protected static final Class<?> RESULT_FLOAT_CLASS = Float.class;

    protected static final Class<?>[] RESULT_FLOAT_CLASSES = { RESULT_FLOAT_CLASS, RESULT_DOUBLE_CLASS };

    protected static final Class<?> RESULT_INTEGER_CLASS = Integer.class;

    protected static final Class<?> RESULT_LONG_CLASS = Long.class;

    protected static final Class<?>[] RESULT_INT_CLASSES = { RESULT_INTEGER_CLASS, RESULT_LONG_CLASS };

    protected static final Class<?> RESULT_DECIMAL_CLASS = BigDecimal.class;

    protected static final Class<?> RESULT_STRING_CLASS = String.class;

    protected static final Class<?> RESULT_BYTES_CLASS = byte[].class;

    protected static final Class<?>[] RESULT_STRING_OR_BYTES_CLASSES = { RESULT_STRING_CLASS, RESULT_BYTES_CLASS };

    protected static final Class<?>[] RESULT_NUMBER_CLASSES = { RESULT_LONG_CLASS, RESULT_INTEGER_CLASS, RESULT_FLOAT_CLASS,
            RESULT_DECIMAL_CLASS, RESULT_DOUBLE_CLASS };

    protected static final Class<?> RESULT_DATE_CLASS = LocalDate.class;

    protected static final Class<?> RESULT_TIME_CLASS = LocalTime.class;

    protected static final Class<?> RESULT_DATETIME_CLASS = OffsetDateTime.class;

    /**
     * The same classes as RESULT_TIME_CLASS and RESULT_DATETIME_CLASS, under other names.
     */
    protected static final Class<?> RESULT_LOCALTIME_CLASS = LocalTime.class;

    protected static final Class<?> RESULT_OFFSETDATETIME_CLASS = OffsetDateTime.class;

    /**
     * Every distinct result class above, eleven in all; RESULT_NUMBER_CLASSES holds the five
     * numeric ones in a different order.
     */
    protected static final Class<?>[] RESULT_ANY_CLASS = { RESULT_BOOLEAN_CLASS, RESULT_DOUBLE_CLASS, RESULT_FLOAT_CLASS,
            RESULT_INTEGER_CLASS, RESULT_LONG_CLASS, RESULT_DECIMAL_CLASS, RESULT_STRING_CLASS, RESULT_BYTES_CLASS,
            RESULT_DATE_CLASS, RESULT_TIME_CLASS, RESULT_DATETIME_CLASS };

    private String _name;

    /**
     * Used by getInput when no timeout argument is given, or in the context form when that
     * argument has no value; in milliseconds, so ten seconds.
     */
    private static final int DEFAULT_TIMEOUT_MILLISECONDS = 10_000;

    private Class<?> _resultClass = null;

    private Class<?>[] _resultClasses = null;

    /**
     * Stays true unless a constructor taking an array of result classes is used. The single-class
     * constructors leave _resultClasses null, and the name-only constructors leave both result
     * fields null.
     */
    private boolean isSingleClassResult = true;

    /**
     * Accepted number of arguments, bounds included; any number when not given to the constructor.
     */
    private int _minNbrOfArgs = 0;

    private int _maxNbrOfArgs = Integer.MAX_VALUE;

    /**
     * Type name of each argument (see DselArgType), or null when not given to the constructor.
     */
    private String[] _argumentsTypes = null;

    protected AbstractExprLangFunction(final String name) {
        _name = name;
    }

    protected AbstractExprLangFunction(final String name, final Class<?> resultClass) {
        _name = name;
        _resultClass = resultClass;
    }

    protected AbstractExprLangFunction(final String name, final Class<?>[] resultClasses) {
        _name = name;
        _resultClasses = resultClasses;
        isSingleClassResult = false;
    }

    /**
     * Fixed arity, with minimum and maximum both equal to nbrOfArgs; for example (name, 2,
     * "string", "integer") accepts exactly two arguments.
     */
    protected AbstractExprLangFunction(final String name, final int nbrOfArgs, final String... argumentsTypes) {
        this(name);
        setArguments(nbrOfArgs, nbrOfArgs, argumentsTypes);
    }

    protected AbstractExprLangFunction(final String name, final Class<?> resultClass, final int nbrOfArgs,
            final String... argumentsTypes) {
        this(name, resultClass);
        setArguments(nbrOfArgs, nbrOfArgs, argumentsTypes);
    }

    protected AbstractExprLangFunction(final String name, final Class<?>[] resultClasses, final int nbrOfArgs,
            final String... argumentsTypes) {
        this(name, resultClasses);
        setArguments(nbrOfArgs, nbrOfArgs, argumentsTypes);
    }

    /**
     * Variable arity; getArgumentsTypes returns positions beyond argumentsTypes.length as null.
     */
    protected AbstractExprLangFunction(final String name, final Class<?> resultClass, final int minNbrOfArgs,
            final int maxNbrOfArgs, final String... argumentsTypes) {
        this(name, resultClass);
        setArguments(minNbrOfArgs, maxNbrOfArgs, argumentsTypes);
    }

    protected AbstractExprLangFunction(final String name, final Class<?>[] resultClasses, final int minNbrOfArgs,
            final int maxNbrOfArgs, final String... argumentsTypes) {
        this(name, resultClasses);
        setArguments(minNbrOfArgs, maxNbrOfArgs, argumentsTypes);
    }

    private void setArguments(final int minNbrOfArgs, final int maxNbrOfArgs, final String[] argumentsTypes) {
        _minNbrOfArgs = minNbrOfArgs;
        _maxNbrOfArgs = maxNbrOfArgs;
        // The array is stored as passed, so later changes to it by the caller show through.
        _argumentsTypes = argumentsTypes;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public Object call(final ExprLangContext context, final Object... parms) {
        // The context is dropped here, so a subclass that needs it has to override this method.
        return call(parms);
    }

    @Override
    public Class<?> getResultClass() {
        return _resultClass;
    }

    @Override
    public Class<?>[] getResultClasses() {
        return _resultClasses;
    }

    @Override
    public boolean isSingleClassResult() {
        return isSingleClassResult;
    }

    /**
     * Receives the raw argument values; the check helpers below validate this array.
     */
    public abstract Object call(Object... params) throws ExprLangFunctionException;

    /**
     * The declared type names cut (or padded with null) to the given number of arguments, or null
     * when the constructor declared none.
     */
    @Override
    public String[] getArgumentsTypes(final int nbrOfArgs) {
        // With no declared names there is no count check here either: null is returned even for a
        // count outside the range.
        if (_argumentsTypes == null) {
            return null;
        }
        checkNumberOfArguments(nbrOfArgs);
        // Example: with declared {"string","integer"} and a range of 1 to 3, nbrOfArgs 1 gives
        // {"string"} and 3 gives {"string","integer",null}.
        return Arrays.copyOf(_argumentsTypes, nbrOfArgs);
    }

    /**
     * Accepts the declared type of the position, any type where "any" is declared, and any type
     * when no type was declared.
     */
    @Override
    public boolean isSupportedArgumentType(final int nbrOfArgs, final int position, final String type) {
        checkNumberOfArgumentsAndPosition(nbrOfArgs, position);
        String[] types = getArgumentsTypes(nbrOfArgs);
        // A padded position holds null, which fails the "any" test; passed on as a single null
        // entry, it then matches no type, so false is returned.
        if (types == null || "any".equals(types[position])) {
            return true;
        }
        return isOneOfArgTypes(type, types[position]);
    }

    /**
     * Checks that a call may have nbrOfArgs arguments and that position (0-based) is one of them.
     */
    protected void checkNumberOfArgumentsAndPosition(final int nbrOfArgs, final int position) {
        checkNumberOfArguments(nbrOfArgs);
        // Example: nbrOfArgs 2 with position 2 fails, and the message gets 3 (the position counted
        // from 1), 2, and 0 and 1 as the valid 0-based range.
        if (position < 0 || position >= nbrOfArgs) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.argumentOutOfBounds",
                    Integer.valueOf(position + 1), Integer.valueOf(position), Integer.valueOf(0), Integer.valueOf(nbrOfArgs - 1)));
        }
    }

    private void checkNumberOfArguments(final int nbrOfArgs) {
        // Same message as the three-argument checkNbrOfArguments, but the bounds are the ones
        // declared in the constructor rather than passed in.
        if (nbrOfArgs < _minNbrOfArgs || nbrOfArgs > _maxNbrOfArgs) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.nbrOfArgumentsNotValidInRange", getName(),
                    Integer.valueOf(_minNbrOfArgs), Integer.valueOf(_maxNbrOfArgs)));
        }
    }

    /**
     * @return true when type is one of the given type names (ignoring case), or when none is given
     */
    protected boolean isOneOfArgTypes(final String type, final String... types) {
        if (types.length == 0) {
            return true;
        }
        for (String t : types) {
            // Null entries, such as padded positions, never match.
            if (t != null && t.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the actual array length against an exact size; for example, size 2 with three params
     * throws.
     */
    protected void checkNbrOfArguments(final Object[] params, final int size) {
        if (params.length != size) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidNbrOfArguments", getName(), Integer.valueOf(size)));
        }
    }

    protected void checkMinimalNbrOfArguments(final Object[] params, final int min) {
        if (params.length < min) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", getName(), Integer.valueOf(min)));
        }
    }

    protected void checkMaximalNbrOfArguments(final Object[] params, final int max) {
        if (params.length > max) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidMaximalNbrOfArguments", getName(), Integer.valueOf(max)));
        }
    }

    /**
     * Bounds are inclusive: min 1 and max 3 accept lengths 1, 2 and 3.
     */
    protected void checkNbrOfArguments(final Object[] params, final int min, final int max) {
        if (params.length < min || params.length > max) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.nbrOfArgumentsNotValidInRange", getName(),
                    Integer.valueOf(min), Integer.valueOf(max)));
        }
    }

    protected void checkArgumentClass(final Object[] params, final int index, final Class<?> expectedClass) {
        // Null gets its own message naming the expected class, since there is no actual class to
        // report.
        if (params[index] == null) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidArgumentNullClass", getName(),
                    Integer.valueOf(index + 1), expectedClass.getSimpleName()));
        }
        final Object param = params[index];
        final Class<? extends Object> paramClass = param.getClass();
        // isAssignableFrom also admits subclasses, so expecting Number.class accepts Integer, Long
        // or BigDecimal values.
        if (!expectedClass.isAssignableFrom(paramClass)) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidArgumentClass", getName(),
                    Integer.valueOf(index + 1), paramClass.getSimpleName(), expectedClass.getSimpleName()));
        }
    }

    protected void checkArgumentClass(final Object[] params, final int index, final Class<?>... expectedClasses) {
        // Unlike the single-class form, a null argument here gets the generic null-argument
        // message, which names no expected classes.
        checkArgumentNotNullByIndex(params, index);
        final Object param = params[index];
        final Class<? extends Object> paramClass = param.getClass();
        boolean valid = false;
        List<String> expectedClassNames = new ArrayList<>();
        // The loop does not stop at the first match, because every expected class name is gathered
        // for the message, e.g. "Number,String,byte[]".
        for (Class<?> expectedClass : expectedClasses) {
            valid = valid || expectedClass.isAssignableFrom(paramClass);
            expectedClassNames.add(expectedClass.getSimpleName());
        }
        if (!valid) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidArgumentClasses", getName(),
                    Integer.valueOf(index + 1), paramClass.getSimpleName(), String.join(",", expectedClassNames)));
        }
    }

    protected void checkArgumentsNotNull(final Object[] params) {
        // Stops at the first null, so the message names only the lowest null position, counted
        // from 1.
        for (int index = 0; index < params.length; index++) {
            checkArgumentNotNullByIndex(params, index);
        }
    }

    protected void checkArgumentNotNullByIndex(final Object[] params, final int index) {
        // index must lie within params; an index past the end raises
        // ArrayIndexOutOfBoundsException instead of the function exception.
        if (params[index] == null) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidArgumentNull", getName(), Integer.valueOf(index + 1)));
        }
    }

    protected void checkArgumentNotEmptyByIndex(final Object[] params, final int index) {
        // Only an empty String counts as empty; other types, including an empty byte array, and
        // null pass this check.
        if (params[index] instanceof String && ((String) params[index]).isEmpty()) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidArgumentEmpty", getName(), Integer.valueOf(index + 1)));
        }
    }

    protected void checkArgumentNotNullEmptyByIndex(final Object[] params, final int index) {
        // Null is tested first, so a null argument gets the null message rather than slipping past
        // the String-only empty test.
        checkArgumentNotNullByIndex(params, index);
        checkArgumentNotEmptyByIndex(params, index);
    }

    protected void checkInvalidNegativeIntArgumentByIndex(final int inputValue, final int index) {
        // The value checked is the one the caller already extracted; index only supplies the
        // position counted from 1 in the message.
        if (inputValue < 0) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidNegativeArg", getName(), Integer.valueOf(index + 1)));
        }
    }

    protected CharSequence getInput(final int inputIndex, final int timeoutIndex, final Object... parms) {
        checkArgumentNotNullByIndex(parms, inputIndex);
        // The input must not be null; its string form comes from ExprValueImpl's conversion.
        String input = stringValue(parms[inputIndex]);
        // The timeout is optional and read only when the array reaches timeoutIndex; for example,
        // with inputIndex 0 and timeoutIndex 1, a one-argument call gets the 10_000 default.
        if (parms.length > timeoutIndex) {
            checkArgumentClass(parms, timeoutIndex, Number.class, String.class, byte[].class);
            // A String or byte[] timeout passes the class check and is turned into a long by
            // ExprValueImpl's longValue.
            long timeout = exprValue(parms[timeoutIndex]).longValue();
            return new TimeoutCharSequence(input, timeout);
        } else {
            return new TimeoutCharSequence(input, DEFAULT_TIMEOUT_MILLISECONDS);
        }
    }

    /**
     * Same as getInput(int, int, Object...), with the values read through the context's factory; a
     * timeout argument without value counts as absent.
     */
    protected CharSequence getInput(final ExprLangContext context, final int inputIndex, final int timeoutIndex,
            final Object... parms) {
        checkArgumentNotNullByIndex(parms, inputIndex);
        String input = stringValue(context, parms[inputIndex]);
        // hasValue is tested before the class check, so a null timeout argument falls back to the
        // default instead of failing checkArgumentClass.
        if (parms.length > timeoutIndex && hasValue(context, parms[timeoutIndex])) {
            checkArgumentClass(parms, timeoutIndex, Number.class, String.class, byte[].class);
            long timeout = exprValue(context, parms[timeoutIndex]).longValue();
            return new TimeoutCharSequence(input, timeout);
        } else {
            return new TimeoutCharSequence(input, DEFAULT_TIMEOUT_MILLISECONDS);
        }
    }

    protected void isBytesOrHexString(final Object[] params, final int index) {
        // Returns nothing; it throws when the argument is neither a byte array nor accepted by
        // ExprValueUtils.isHexStringCandidate.
        if (!(params[index] instanceof byte[]) && !ExprValueUtils.isHexStringCandidate(params[index])) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidArgumentBytes", getName(),
                    Integer.valueOf(index + 1), params[index].getClass().getSimpleName()));
        }
    }

    protected ExprValue exprValue(final Object value) {
        // Wraps with ExprValueImpl directly, not through a context's factory; the context-free
        // stringValue and booleanValue go through here.
        return new ExprValueImpl(value);
    }

    /**
     * Wraps the value with the context's factory.
     */
    protected ExprValue exprValue(final ExprLangContext context, final Object value) {
        return context.getExprValueFactory().create(value);
    }

    protected String stringValue(final ExprLangContext context, final Object arg) {
        return exprValue(context, arg).stringValue();
    }

    protected boolean booleanValue(final ExprLangContext context, final Object arg) {
        return exprValue(context, arg).booleanValue();
    }

    /**
     * @return false when the context's factory sees no value in arg (null)
     */
    protected boolean hasValue(final ExprLangContext context, final Object arg) {
        return exprValue(context, arg).hasValue();
    }

    protected String stringValue(final Object arg) {
        return exprValue(arg).stringValue();
    }

    protected boolean booleanValue(final Object arg) {
        return exprValue(arg).booleanValue();
    }

    /**
     * Evaluates each node in order with the given visitor and keeps its raw value; the visitor and
     * node array have the shape that ExprLangFunctions.callExtended hands to an extended function.
     */
    protected Object[] evaluateArguments(final ExprEvalVisitor evalVisitor, final ELNode... argNodes) {
        Object[] values = new Object[argNodes.length];
        for (int i = 0; i < argNodes.length; i++) {
            values[i] = argNodes[i].accept(evalVisitor).getValue();
        }
        return values;
    }

}

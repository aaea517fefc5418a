/*
 * Expression-language function that tells whether a value can be converted to a named type. It
 * wraps the value as an ExprValue, attempts the matching conversion and discards the result, so
 * only whether the conversion throws matters. An ExprValueException yields false. For the NULL
 * target, the answer is instead whether the value is null. An unknown type name is an error rather
 * than false.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class IsCastable extends AbstractExprLangFunction {

    public static final String NAME = "isCastable";

    private final static String[] ARGS_TYPES = new String[] { "any", "string" };

    /**
     * Constructor.
     */
    public IsCastable() {
        super(NAME, RESULT_BOOLEAN_CLASS, 2, ARGS_TYPES);
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#call(Object[])
     */
    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Input validation
        checkNbrOfArguments(parms, 2);
        // Only the type name is class-checked. The first argument may be of any kind.
        checkArgumentClass(parms, 1, String.class);

        Object value = parms[0];
        ExprValue exprValue = exprValue(context, value);
        String targetTypeStr = parms[1].toString();

        // A name that ExprValueType does not recognise gives null here, which raises the
        // invalid-target-type error.
        ExprValueType targetType = ExprValueType.getType(targetTypeStr);
        if (targetType == null) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.isCastable.invalidTargetType",
                    targetTypeStr));
        }
        try {
            switch (targetType) {

            case BIGDECIMAL:
                exprValue.bigDecimalValue();
                break;

            case BOOLEAN:
                exprValue.booleanValue();
                break;

            case BYTES:
                exprValue.bytesValue();
                break;

            case DATE:
                exprValue.dateValue();
                break;

            case DATETIME:
                exprValue.dateTimeValue();
                break;

            case DOUBLE:
                exprValue.doubleValue();
                break;

            case FLOAT:
                exprValue.floatValue();
                break;

            case INTEGER:
                exprValue.intValue();
                break;

            case LONG:
                exprValue.longValue();
                break;

            case STRING:
                exprValue.stringValue();
                break;

            case TIME:
                exprValue.timeValue();
                break;

            // For the NULL target, the result is the null test itself, so a non-null value gives
            // false even though no conversion was attempted.
            case NULL:
                return exprValue.isNull();
            // Any other type constant performs no conversion and reaches the final return true.
            default:
                break;
            }
        } catch (ExprValueException e) {
            return false;
        }

        return true;
    }

    @Override
    public Object call(Object... arg0) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }

}

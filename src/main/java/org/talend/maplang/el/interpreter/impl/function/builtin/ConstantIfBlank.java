/*
 * Expression-language function that returns its first argument when ExprValueUtils.hasValue
 * reports a value, and otherwise returns its second argument unchanged. It also offers a static
 * isBlank test for null or whitespace-only strings.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.Objects;

import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ConstantIfBlank extends AbstractExprLangFunction {

    public static final String NAME = "constantIfBlank";

    /**
     * Constructor.
     */
    public ConstantIfBlank() {
        super(NAME, RESULT_ANY_CLASS, 2, DselArgType.ANY_ARRAY_2);
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#call(Object[])
     */
    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        // Input validation
        checkNbrOfArguments(parms, 2);

        Object value = parms[0];
        Object constant = parms[1];

        // The value chosen is returned as is, with no conversion to a common type, so the result
        // class depends on which branch is taken.
        return (ExprValueUtils.hasValue(value)) ? value : constant;
    }

    /**
     * Returns true for null and for a string that trims to empty, such as "  ". Any other non-null
     * object, including a number, gives false.
     */
    public static boolean isBlank(Object value) {
        return Objects.isNull(value) ? true : (value instanceof String) ? ((String) value).trim().isEmpty() : false;
    }

}

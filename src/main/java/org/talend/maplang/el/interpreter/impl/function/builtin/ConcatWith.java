/*
 * Expression-language function that joins values into one string with a delimiter given as the
 * first argument. call drops every input for which hasValue is false and falls back to an empty
 * delimiter when the first argument has none. It returns null when no input remains, and otherwise
 * passes the delimiter and remaining inputs to getResult. getResult turns each entry into a string
 * through the context's value factory and places the delimiter only between entries.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ConcatWith extends AbstractExprLangFunction {

    public static final String NAME = "concatWith";

    /**
     * Constructor.
     */
    public ConcatWith() {
        // At least three arguments are required: the delimiter and at least two inputs.
        // getArgumentsTypes supplies string types for any larger count.
        super(NAME, RESULT_STRING_CLASS, 3, DselArgType.STRING_ARRAY_3);
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction#getDefaultCategory()
     */
    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#call(Object[])
     */
    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Input validation
        checkMinimalNbrOfArguments(parms, 3);

        List<Object> newParms = new ArrayList<>();
        // An empty delimiter means that, when the first argument has no value, the inputs are
        // concatenated directly.
        Object delimiter = "";
        if (hasValue(context, parms[0])) {
            // The class check runs only on a delimiter that has a value, so a valueless delimiter
            // is never rejected.
            checkArgumentClass(parms, 0, String.class, Number.class, byte[].class, Boolean.class);
            delimiter = parms[0];
        }
        // Inputs without a value are skipped rather than turned into empty strings, so no
        // delimiter is doubled for them. With delimiter "-" and inputs "a", a valueless one and
        // "b", the result is "a-b".
        for (int i = 1; i < parms.length; i++) {
            if (hasValue(context, parms[i])) {
                newParms.add(parms[i]);
            }
        }

        // When every input lacks a value, the result is null rather than an empty string.
        if (newParms.isEmpty()) {
            return null;
        }
        // Call the function
        newParms.add(0, delimiter);
        return getResult(context, newParms.toArray());
    }

    @Override
    public Object call(Object... arg0) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Algorithm for the function result.
     *
     * @param parms the join string followed by the inputs. Concatenates all the
     *            inputs with the join string in between each input.
     * @return join result of concatenation.
     */
    public static String getResult(ExprLangContext context, Object... parms) {
        // parms[0] must be the join string. The remaining entries are the inputs, each converted
        // with stringValue.
        String join = context.getExprValueFactory().create(parms[0]).stringValue();
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i < parms.length; i++) {
            sb.append(context.getExprValueFactory().create(parms[i]).stringValue());
            // The join string is appended only between entries, so a single input is returned
            // without any delimiter.
            if (i < parms.length - 1) {
                sb.append(join);
            }
        }

        return sb.toString();
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#getArgumentsTypes(int)
     */
    @Override
    public String[] getArgumentsTypes(int nbrOfArgs) {
        // Fewer than three arguments is rejected with the minimal-argument-count message,
        // mirroring checkMinimalNbrOfArguments in call.
        if (nbrOfArgs < 3) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments",
                    getName(), 3));
        }
        return DselArgType.getStringInArray(nbrOfArgs);
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#isSupportedArgumentType(int, int, java.lang.String)
     */
    @Override
    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        return isOneOfArgTypes(type);
    }
}

/*
 * Right-aligns a value to a target width for the expression language: the first argument is padded
 * on the left up to the width given by the second argument. A byte array is padded with zero
 * bytes, and any other value is turned into a trimmed string and padded with spaces. Only the
 * context-taking call does this work.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Function rightAlign(String or byte[], int size).
 */
public class RightAlign extends AbstractExprLangFunction {

    public static final String NAME = "rightAlign";

    private static final String[] ARGS_TYPES = { "string", "number" };

    public RightAlign() {
        // Declares two arguments and a result that is either a string or a byte array.
        super(NAME, RESULT_STRING_OR_BYTES_CLASSES, 2, ARGS_TYPES);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 2);
        checkArgumentClass(parms, 0, String.class, Number.class, byte[].class);
        checkArgumentClass(parms, 1, String.class, Number.class, byte[].class);
        int maxLength;
        try {
            // The width is converted through the expression context, so numeric strings are
            // accepted; a conversion failure is rethrown as a function call error.
            maxLength = exprValue(context, parms[1]).intValue();
        } catch (ExprValueException e) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.functionCallError", getName(), e.getMessage()), e);
        }
        // A zero or negative width falls back to 10, so a width of -3 pads to ten characters.
        if (maxLength <= 0) {
            maxLength = 10;
        }
        if (parms[0] instanceof byte[]) {
            byte[] bytes = (byte[]) parms[0];
            if (maxLength > bytes.length) {
                byte[] result = new byte[maxLength];
                // A new array starts as all zeros, so copying to the tail leaves zero bytes in
                // front; for example, 3 bytes at width 5 gives two leading zeros.
                System.arraycopy(bytes, 0, result, maxLength - bytes.length, bytes.length);
                return result;
            }
            return bytes;
        } else {
            // Whitespace is trimmed before the length is measured, so the input "  ab " counts as
            // two characters.
            String in = stringValue(context, parms[0]).trim();
            if (maxLength > in.length()) {
                int extraLength = maxLength - in.length();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < extraLength; i++) {
                    sb.insert(0, " ");
                }
                sb.append(in);
                return sb.toString();
            }
            // Input already as long as the width or longer is returned whole, never truncated.
            return in;
        }
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        // There is no context here to convert arguments, so this variant is unsupported.
        throw new UnsupportedOperationException();
    }

}

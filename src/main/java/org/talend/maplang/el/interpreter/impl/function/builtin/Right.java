/*
 * Implements the function "right", which returns the last length units of a string or byte array
 * and pads on the left when length exceeds the input. The length comes from the second argument
 * converted to int. A conversion failure is reported as ExprLangFunctionException, and a negative
 * length is rejected. Byte arrays are padded with zero bytes and strings with spaces, so every
 * result has exactly length elements.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.Arrays;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Right part of a string or byte array with the given length.
 *
 *
 */
public class Right extends AbstractExprLangFunction {

    public static final String NAME = "right";

    public Right() {
        super(NAME, RESULT_STRING_OR_BYTES_CLASSES);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {

        checkNbrOfArguments(parms, 2);
        checkArgumentClass(parms, 0, String.class, Number.class, byte[].class);
        checkArgumentClass(parms, 1, String.class, Number.class, byte[].class);

        int length;
        try {
            // The length may be given as a String or byte array as well as a Number. If intValue
            // cannot convert it, the ExprValueException becomes a functionCallError message
            // carrying its text.
            length = exprValue(parms[1]).intValue();
        } catch (ExprValueException e) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.functionCallError", getName(), e.getMessage()));
        }
        checkInvalidNegativeIntArgumentByIndex(length, 1);

        if (parms[0] instanceof byte[]) {
            byte[] bytes = (byte[]) parms[0];
            if (length > bytes.length) {
                byte[] result = new byte[length];
                // The input is copied into the tail of the zero-filled array. For example, bytes
                // {1,2} with length 4 give {0,0,1,2}.
                System.arraycopy(bytes, 0, result, length - bytes.length, bytes.length);
                return result;
            } else if (length == bytes.length) {
                // When the length equals the input size, the caller's own array is returned, not a
                // copy.
                return bytes;
            } else {
                // For example, bytes {1,2,3,4,5} with length 2 give beginIndex 3 and the result
                // {4,5}. A length of 0 gives an empty array.
                int beginIndex = bytes.length - length;
                return Arrays.copyOfRange(bytes, beginIndex, bytes.length);
            }
        } else {
            String input = stringValue(parms[0]);
            if (length > input.length()) {
                // For example, "ab" with length 5 gives three spaces followed by "ab".
                int extraLength = length - input.length();
                StringBuilder buf = new StringBuilder();
                for (int i = 0; i < extraLength; i++) {
                    buf.append(" ");
                }
                buf.append(input);
                return buf.toString();
            } else if (length == input.length()) {
                return input;
            } else {
                // For example, "hello" with length 3 gives beginIndex 2 and the result "llo". A
                // length of 0 gives "".
                int beginIndex = input.length() - length;
                return input.substring(beginIndex);
            }
        }
    }

}

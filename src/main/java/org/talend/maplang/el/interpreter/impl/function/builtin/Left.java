/*
 * Implements left(value, length), which returns exactly length characters or bytes taken from the
 * start of the input. Byte arrays are handled as bytes. Strings and numbers are handled through
 * their string form. Shorter inputs are padded, longer ones are truncated, and an equal length
 * returns the input as is.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.Arrays;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class Left extends AbstractExprLangFunction {

    public static final String NAME = "left";

    public Left() {
        super(NAME, RESULT_STRING_OR_BYTES_CLASSES);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 2);
        checkArgumentClass(parms, 0, String.class, Number.class, byte[].class);
        checkArgumentClass(parms, 1, String.class, Number.class, byte[].class);
        int length;
        try {
            // The length may be given as a string or a number. A conversion failure is rethrown as
            // a function error that names this function.
            length = exprValue(parms[1]).intValue();
        } catch (ExprValueException e) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.functionCallError", getName(), e.getMessage())); //$NON-NLS-1$
        }
        // The length is checked here, before it is used as an array size or a substring end.
        checkInvalidNegativeIntArgumentByIndex(length, 1);
        if (parms[0] instanceof byte[]) { // working with byte[]
            byte[] bytes = (byte[]) parms[0];
            if (length > bytes.length) { // we need to add new bytes
                // Padding relies on Java's zero-filled arrays. For example, left of 2 bytes with
                // length 4 gives the original 2 bytes followed by 2 zero bytes.
                byte[] result = new byte[length];
                System.arraycopy(bytes, 0, result, 0, bytes.length);
                return result;
            } else if (length == bytes.length) {
                // The caller's array itself is returned, not a copy.
                return bytes;
            } else { // if length < length parm
                // For example, 5 bytes with length 2 gives a new 2-byte array holding the first
                // two bytes.
                return Arrays.copyOfRange(bytes, 0, length);
            }
        } else { // not working with byte[]
            String input = stringValue(parms[0]);
            if (length > input.length()) {
                // Strings are padded with spaces rather than zeros. For example, left("abc", 5)
                // gives "abc" followed by 2 spaces.
                int extraLength = length - input.length();
                StringBuilder buf = new StringBuilder();
                buf.append(input);
                for (int i = 0; i < extraLength; i++) {
                    buf.append(" "); //$NON-NLS-1$
                }
                return buf.toString();
            } else if (length == input.length()) {
                return input;
            } else {
                // For example, left("abcdef", 2) gives "ab". A number is cut from its string form
                // in the same way.
                return input.substring(0, length);
            }
        }
    }
}

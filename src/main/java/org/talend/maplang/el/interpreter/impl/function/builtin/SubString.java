/*
 * Implements substring over either text or a byte array. The second and third arguments give a
 * start index and a length, both converted to int and required to be non-negative. The end index
 * is derived from them and checked against the source, and the slice is returned as a new string
 * or a copied byte array.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.Arrays;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class SubString extends AbstractExprLangFunction {

    public static final String NAME = "substring";

    public SubString() {
        super(NAME, RESULT_STRING_OR_BYTES_CLASSES);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 3);
        checkArgumentNotNullByIndex(parms, 0);
        checkArgumentClass(parms, 1, String.class, Number.class, byte[].class);
        checkArgumentClass(parms, 2, String.class, Number.class, byte[].class);

        int beginIndex;
        int length;
        try {
            // A failure to convert either index is rewrapped as a function-call error naming this
            // function.
            beginIndex = exprValue(parms[1]).intValue();
            length = exprValue(parms[2]).intValue();
        } catch (ExprValueException e) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.functionCallError", getName(), e.getMessage()));
        }

        checkInvalidNegativeIntArgumentByIndex(beginIndex, 1);
        checkInvalidNegativeIntArgumentByIndex(length, 2);

        // Example: begin 2 and length 3 on "abcdefg" give end 5 and the result "cde".
        int endIndex = beginIndex + length; // not included

        if (parms[0] instanceof byte[]) {
            byte[] bytes = (byte[]) parms[0];
            // The start must point at an existing element, so an empty source always fails here
            // even when the length is 0. The reported range for argument 2 is 0 to length-1.
            if (beginIndex > bytes.length - 1) {
                throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.argumentOutOfBounds",
                                                                        2, beginIndex, 0, bytes.length - 1));
            }
            // The slice may not run past the end. For 5 bytes and begin 2, at most 3 remain, and 3
            // is the upper bound reported for argument 3.
            if (endIndex > bytes.length) {
                throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.argumentOutOfBounds",
                                                                        3, length, 0, bytes.length - beginIndex));
            }
            return Arrays.copyOfRange(bytes, beginIndex, endIndex);
        } else {
            // Any non-byte source goes through stringValue, and the same bounds rules then apply
            // to its characters.
            String str = stringValue(parms[0]);
            if (beginIndex > str.length() - 1) {
                throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.argumentOutOfBounds",
                                                                        2, beginIndex, 0, str.length() - 1));
            }
            if (endIndex > str.length()) {
                throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.argumentOutOfBounds",
                                                                        3, length, 0, str.length() - beginIndex));
            }
            return str.substring(beginIndex, endIndex);
        }
    }
}

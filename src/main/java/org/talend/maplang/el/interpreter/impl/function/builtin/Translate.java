/*
 * Implements translate, a character-by-character mapping. Each input character found in the source
 * set is replaced by the character at the same position in the target set, or dropped when the
 * target is too short. All three arguments must be non-null and of an accepted class; call
 * converts them with stringValue, and translate builds the result through replaceChar.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class Translate extends AbstractExprLangFunction {

    public static final String NAME = "translate";

    public Translate() {
        super(NAME, RESULT_STRING_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 3);
        checkArgumentsNotNull(parms);
        checkArgumentClass(parms, 0, String.class, Number.class, byte[].class, Boolean.class);
        checkArgumentClass(parms, 1, String.class, Number.class, byte[].class, Boolean.class);
        checkArgumentClass(parms, 2, String.class, Number.class, byte[].class, Boolean.class);

        String input = stringValue(parms[0]);
        String toBeReplaced = stringValue(parms[1]);
        String replacement = stringValue(parms[2]);

        return translate(input, toBeReplaced, replacement);
    }

    protected String translate(String input, String source, String target) {
        // An empty source set maps nothing, so the input comes back unchanged.
        if (source.isEmpty()) {
            return input;
        }

        char[] inputChars = input.toCharArray();
        int size = inputChars.length;

        char[] charactersToBeReplaced = source.toCharArray();
        char[] replacementCharacters = target.toCharArray();

        // The output can only shrink, so an array the size of the input is enough; dropped
        // characters leave its tail unused.
        char[] outputChars = new char[size];

        int inputIndex = 0;
        int outputIndex = 0;
        for (; inputIndex < size; inputIndex++) {
            char inputChar = inputChars[inputIndex];
            Character outputChar = replaceChar(inputChar, charactersToBeReplaced, replacementCharacters);
            if (outputChar != null) {
                outputChars[outputIndex] = outputChar;
                outputIndex++;
            }
        }
        // When characters were dropped, only the filled prefix is copied out. For example, input
        // "abc" with source "b" and target "" yields "ac".
        if (outputIndex < inputIndex) {
            char[] result = new char[outputIndex];
            System.arraycopy(outputChars, 0, result, 0, outputIndex);
            return String.valueOf(result);
        }

        return String.valueOf(outputChars);
    }

    protected Character replaceChar(char inputChar, char[] sourceChars, char[] targetChars) {
        Character outputChar = inputChar;
        // The loop does not stop at the first match, so when a character appears twice in the
        // source, the last position wins. Source "aa" with target "xy" maps 'a' to 'y'.
        for (int i = 0; i < sourceChars.length; i++) {
            if (inputChar == sourceChars[i]) {
                if (targetChars.length <= i) {
                    outputChar = null;
                } else {
                    outputChar = targetChars[i];
                }
            }
        }
        return outputChar;
    }

}

/*
 * Implements the function "replace", which applies a regex to the input and replaces every match,
 * or only the first when the optional fourth argument is true. It takes three to five arguments:
 * input, regex, replacement, an optional first-only flag and an optional timeout. The regex is
 * compiled on every call.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.regex.Pattern;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Replace text using Pattern.replaceAll or Pattern.replaceFirst.
 *
 *
 */
public class Replace extends AbstractExprLangFunction {

    public static final String NAME = "replace";

    private static int INPUT_INDEX = 0;
    private static int REGEX_INDEX = 1;
    private static int REPLACEMENT_INDEX = 2;
    private static int ONLY_FIRST_OCCUR_INDEX = 3;
    private static int TIMEOUT_INDEX = 4;

    public Replace() {
        super(NAME, RESULT_STRING_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {

        checkNbrOfArguments(parms, 3, 5);

        CharSequence input = getInput(INPUT_INDEX, TIMEOUT_INDEX, parms);

        checkArgumentClass(parms, REGEX_INDEX, String.class);
        String pattern = parms[REGEX_INDEX].toString();

        // The replacement must not be null, but it may be any value that stringValue converts.
        checkArgumentNotNullByIndex(parms, REPLACEMENT_INDEX);
        // The replacement goes through Matcher replacement rules, where $ and backslash are
        // special. For example, "$1" inserts group 1, and a literal dollar sign must be written as
        // \$.
        String replacementString = stringValue(parms[REPLACEMENT_INDEX]);

        boolean onlyFirstOccur = false;
        // With exactly three arguments the flag stays false, so every match is replaced.
        if (parms.length >= 4) {
            checkArgumentClass(parms, ONLY_FIRST_OCCUR_INDEX, Boolean.class, String.class, Number.class, byte[].class);
            onlyFirstOccur = booleanValue(parms[ONLY_FIRST_OCCUR_INDEX]);
        }
        if (onlyFirstOccur) {
            // For example, replace("a-b-c", "-", "+", true) gives "a+b-c". Without the true flag
            // it gives "a+b+c".
            return Pattern.compile(pattern).matcher(input).replaceFirst(replacementString);
        } else {
            return Pattern.compile(pattern).matcher(input).replaceAll(replacementString);
        }
    }

}

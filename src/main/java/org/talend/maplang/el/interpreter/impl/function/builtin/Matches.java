/*
 * Implements the function "matches", which tests whether the whole input matches a regular
 * expression. It takes two to five arguments: input, regex, then optional case-insensitive,
 * dot-all and timeout values. Each optional value is read only when the array is long enough. This
 * means the dot-all flag cannot be given without the case-insensitive one before it.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 *  Pattern matching.
 *
 *
 */
public class Matches extends AbstractExprLangFunction {

    /**
     * These are argument positions within parms. They are passed to the shared base-class checks
     * and read positionally.
     */
    private static int INPUT_INDEX = 0;
    private static int REGEX_INDEX = 1;
    private static int CASE_INSENSITIVE_INDEX = 2;
    private static int DOTALL_INDEX = 3;
    private static int TIMEOUT_INDEX = 4;

    public static final boolean CASE_INSENSITIVE = true;
    public static final boolean DOTALL = true;

    public static final String NAME = "matches";

    public Matches() {
        super(NAME, RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {

        checkNbrOfArguments(parms, 2, 5);

        // getInput is given both the input position and the timeout position. This lets it take
        // account of the optional fifth argument when reading the input.
        CharSequence input = getInput(INPUT_INDEX, TIMEOUT_INDEX, parms);
        checkArgumentClass(parms, REGEX_INDEX, String.class);
        String regex = parms[REGEX_INDEX].toString();
        int flags = 0;
        if (parms.length > CASE_INSENSITIVE_INDEX) {
            checkArgumentClass(parms, CASE_INSENSITIVE_INDEX, Boolean.class, String.class, Number.class, byte[].class);
            // booleanValue accepts Boolean, String, Number or byte[] forms. Each true flag is ORed
            // into flags, so two true flags give CASE_INSENSITIVE | DOTALL.
            if (booleanValue(parms[CASE_INSENSITIVE_INDEX]))
                flags |= Pattern.CASE_INSENSITIVE;
        }
        if (parms.length > DOTALL_INDEX) {
            checkArgumentClass(parms, DOTALL_INDEX, Boolean.class, String.class, Number.class, byte[].class);
            if (booleanValue(parms[DOTALL_INDEX]))
                flags |= Pattern.DOTALL;
        }
        // The regex is compiled on every call. Matcher.matches requires the entire input to match,
        // so "abc" tested against "b" gives false.
        Pattern pattern = Pattern.compile(regex, flags);
        Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }

}

/*
 * Expression-language function matches(input, regex[, caseInsensitive[, dotAll[, timeout]]]) that
 * reports whether the whole input text matches an RE2/J pattern. The optional booleans become
 * pattern flags, the input is wrapped in a TimeoutCharSequence, and a bad pattern is rethrown as
 * FunctionException.
 */
package org.talend.trr.runtime.function;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.google.re2j.PatternSyntaxException;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.TimeoutCharSequence;

public class Matches extends AbstractExprLangFunction {

    private static final int INPUT_INDEX = 0;

    private static final int REGEX_INDEX = 1;

    private static final int CASE_INSENSITIVE_INDEX = 2;

    private static final int DOTALL_INDEX = 3;

    private static final int TIMEOUT_INDEX = 4;

    private static final String NAME = "matches";

    /**
     * Named true values that callers can pass for the optional case-insensitive and dotall
     * arguments.
     */
    public static final boolean CASE_INSENSITIVE = true;

    public static final boolean DOTALL = true;

    public Matches() {
        super(NAME);
    }

    @Override
    public Object call(Object... arguments) {

        checkNbrOfArguments(arguments, 2, 5);
        checkArgumentsNotNull(arguments);

        CharSequence input = getInput(arguments);
        checkArgumentClass(arguments, REGEX_INDEX, String.class);
        String regex = arguments[REGEX_INDEX].toString();

        // Flags are OR-ed together, so passing true, true yields CASE_INSENSITIVE | DOTALL; a
        // false argument leaves its bit clear.
        int flags = 0;
        if (arguments.length > 2) {
            checkArgumentClass(arguments, CASE_INSENSITIVE_INDEX, Boolean.class);
            if ((Boolean) arguments[CASE_INSENSITIVE_INDEX]) {
                flags |= Pattern.CASE_INSENSITIVE;
            }
        }
        if (arguments.length > 3) {
            checkArgumentClass(arguments, DOTALL_INDEX, Boolean.class);
            if ((Boolean) arguments[DOTALL_INDEX]) {
                flags |= Pattern.DOTALL;
            }
        }
        if (arguments.length > 4) {
            checkArgumentClass(arguments, TIMEOUT_INDEX, Long.class);
        }

        try {
            Pattern pattern = Pattern.compile(regex, flags);
            Matcher matcher = pattern.matcher(input);

            // matches() needs the entire input to match, not just a substring.
            return matcher.matches();
        } catch (PatternSyntaxException e) {
            throw new FunctionException("Unable to parse the regexp", e);
        }
    }

    /**
     * Uses the fifth argument as the timeout when it is present, otherwise a default of 10_000;
     * input of any type is converted with toString.
     */
    private CharSequence getInput(Object... arguments) {
        String inner = arguments[INPUT_INDEX].toString();
        if (arguments.length > 4) {
            checkArgumentClass(arguments, TIMEOUT_INDEX, Long.class);

            return new TimeoutCharSequence(inner, (Long) arguments[TIMEOUT_INDEX]);
        }
        return new TimeoutCharSequence(inner, 10_000L);
    }
}

/*
 * Implements the function "parseDateTime", which turns a String into an OffsetDateTime using a
 * pattern String given in the call. Both arguments must be Strings. A new formatter is built from
 * the pattern on every call.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * Parse a date and time from a string using the specified format.
 *
 *
 */
public class ParseDateTime extends AbstractExprLangFunction {

    public static final String NAME = "parseDateTime";

    public ParseDateTime() {
        super(NAME, RESULT_DATETIME_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 2);
        checkArgumentClass(parms, 0, String.class);
        checkArgumentClass(parms, 1, String.class);
        String inputValue = parms[0].toString();
        String pattern = parms[1].toString();
        // parseDefaulting fills in each time and offset field the pattern does not parse. For
        // example, with the pattern yyyy-MM-dd, the input 2020-03-15 becomes midnight at offset
        // +00:00. A malformed pattern or unparseable input surfaces as the java.time runtime
        // exception, not as ExprLangFunctionException.
        DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern(pattern)
                .parseDefaulting(ChronoField.HOUR_OF_DAY, 0).parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
                .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0).parseDefaulting(ChronoField.NANO_OF_SECOND, 0)
                .parseDefaulting(ChronoField.OFFSET_SECONDS, 0).toFormatter();
        OffsetDateTime o = OffsetDateTime.parse(inputValue, formatter);
        return o;
    }

}

/*
 * Expression-language function that formats a temporal value with a DateTimeFormatter pattern. A
 * string input is parsed by trying a fixed list of ISO formatters in order, while a temporal
 * object is used directly. makeZonedOffsetDateTime then fills in any missing date, time or offset
 * to build a complete ZonedDateTime, so any pattern letter has a field to read. Date-time failures
 * while building are rethrown as ExprLangFunctionException, and an unparsable string gives an
 * invalid-input error.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class FormatDateTime extends AbstractExprLangFunction {

    private static final String NAME = "formatDateTime";
    /**
     * The order matters because the first formatter that parses wins. Offset-bearing forms come
     * first, and a date-only string without an offset reaches ISO_LOCAL_DATE only after the four
     * earlier formatters fail.
     */
    private static final DateTimeFormatter[] DATETIME_PARSERS = new DateTimeFormatter[] {
            DateTimeFormatter.ISO_OFFSET_DATE_TIME, DateTimeFormatter.ISO_LOCAL_DATE_TIME,
            DateTimeFormatter.ISO_OFFSET_TIME, DateTimeFormatter.ISO_OFFSET_DATE,
            DateTimeFormatter.ISO_LOCAL_DATE, DateTimeFormatter.ISO_LOCAL_TIME,
            DateTimeFormatter.ISO_WEEK_DATE, DateTimeFormatter.ISO_ORDINAL_DATE };

    private static final String[] ARGS_TYPES = new String[] { "datetime", "string" };

    /**
     * Constructor.
     */
    public FormatDateTime() {
        super(NAME, RESULT_STRING_CLASS, 2, ARGS_TYPES);
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction#getDefaultCategory()
     */
    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.TEMPORAL;
    }

    /* (non-Javadoc)
     * @see org.talend.maplang.el.interpreter.api.ExprLangFunction#call(Object[])
     */
    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 2);

        checkArgumentClass(parms, 0, OffsetDateTime.class, LocalDateTime.class, OffsetTime.class,
                LocalDate.class, LocalTime.class, String.class);
        checkArgumentClass(parms, 1, String.class);

        Object datetimeParam = parms[0];
        String pattern = (String) parms[1];

        TemporalAccessor ta = null;

        if (datetimeParam instanceof String) {
            ta = parse((String) datetimeParam);
        } else if (datetimeParam instanceof TemporalAccessor) {
            ta = (TemporalAccessor) datetimeParam;
        } else {
            throw new ExprLangFunctionException(Messages
                    .getMessage("ExprLangFunction.unsupportedInput", datetimeParam.getClass())); //$NON-NLS-1$
        }

        // The value is widened to a ZonedDateTime so that patterns asking for date, time or zone
        // fields can all be satisfied, whatever the input held.
        ZonedDateTime zdt = makeZonedOffsetDateTime(ta);

        // An invalid pattern makes ofPattern throw IllegalArgumentException, which this method
        // does not catch.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
        return formatter.format(zdt);
    }

    private ZonedDateTime makeZonedOffsetDateTime(TemporalAccessor ta) {
        try {
            LocalDate date = ta.query(TemporalQueries.localDate());
            if (date == null) {
                // A time-only input is given the epoch date, so a pattern such as "yyyy" applied
                // to it yields 1970.
                date = LocalDate.EPOCH;
            }

            LocalTime time = ta.query(TemporalQueries.localTime());
            if (time == null) {
                // A date-only input is placed at midnight.
                time = LocalTime.MIDNIGHT;
            }

            ZoneOffset offset = ta.query(TemporalQueries.offset());
            ZoneId zoneId = null;
            if (offset == null) {
                // Without an offset, the offset comes from ExprValueUtils.getOffset for that local
                // date and time, and the zone is the system default. ofStrict below throws
                // DateTimeException if that offset is not valid for the zone at that moment.
                offset = ExprValueUtils.getOffset(date, time);
                zoneId = ZoneId.systemDefault();
            } else {
                // A fixed-offset ZoneId built from the parsed offset always agrees with that
                // offset, so ofStrict accepts the pair.
                zoneId = ZoneId.ofOffset("", offset);
            }

            return ZonedDateTime.ofStrict(LocalDateTime.of(date, time), offset, zoneId);
        } catch (DateTimeException e) {
            // DateTimeException from the queries or from ofStrict is rethrown with its own message
            // as an ExprLangFunctionException.
            throw new ExprLangFunctionException(e.getMessage(), e);
        }
    }

    private TemporalAccessor parse(String parm) {
        TemporalAccessor ta = null;
        // Each formatter is tried in turn, and a DateTimeParseException just moves on to the next.
        // Any successful parse stops the loop.
        for (DateTimeFormatter parser : DATETIME_PARSERS) {
            try {
                ta = parser.parse(parm);
                if (ta != null) {
                    break;
                }
            } catch (DateTimeParseException e) {
                // Loop until one works
            }
        }
        // If no formatter parsed the text, ta is still null and the input is rejected.
        if (ta == null) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidInput", parm)); //$NON-NLS-1$
        }
        return ta;
    }

    @Override
    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        checkNumberOfArgumentsAndPosition(nbrOfArgs, position);
        if (position == 0) {
            // Position 0 accepts time, date, datetime or string types. Position 1 accepts only
            // string.
            return isOneOfArgTypes(type, "time", "date", "datetime", "string");
        }
        return isOneOfArgTypes(type, "string");
    }
}

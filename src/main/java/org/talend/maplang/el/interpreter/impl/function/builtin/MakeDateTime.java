/*
 * Combines a date argument and a time argument into one OffsetDateTime for the makeDateTime
 * expression function. Each argument is either a temporal object used as is or an ISO string tried
 * against an ordered formatter list. The local date, local time and any zone offset are then
 * pulled out with temporal queries. An offset on either side is kept and two different offsets are
 * rejected. With no offset at all, one is taken from ExprValueUtils for that date and time.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class MakeDateTime extends AbstractExprLangFunction {

  public static final String NAME = "makeDateTime";

  private static final String[] ARGS_TYPES = new String[] { "date", "time" };

  public MakeDateTime() {
    super(NAME, RESULT_DATETIME_CLASS, 2, ARGS_TYPES);
  }

  /**
   * Tried in order, and the first formatter that parses the whole string wins. A date string may
   * therefore also carry a time or an offset: 2020-01-02+02:00 gives the date 2020-01-02 and the
   * offset +02:00.
   */
  private static final DateTimeFormatter[] DATE_PARSERS = new DateTimeFormatter[] { DateTimeFormatter.ISO_OFFSET_DATE_TIME, DateTimeFormatter.ISO_OFFSET_DATE,
    DateTimeFormatter.ISO_LOCAL_DATE_TIME, DateTimeFormatter.ISO_LOCAL_DATE };

  /**
   * The time argument works the same way, so a full date-time string is accepted and only its time
   * and offset are used: 2020-01-02T12:30Z gives 12:30 and offset Z.
   */
  private static final DateTimeFormatter[] TIME_PARSERS = new DateTimeFormatter[] { DateTimeFormatter.ISO_OFFSET_DATE_TIME, DateTimeFormatter.ISO_OFFSET_TIME,
    DateTimeFormatter.ISO_LOCAL_DATE_TIME, DateTimeFormatter.ISO_LOCAL_TIME };

  @Override
  public String getDefaultCategory() {
    return DselFunctionCategory.TEMPORAL;
  }

  @Override
  public Object call(Object... parms) throws ExprLangFunctionException {
    checkNbrOfArguments(parms, 2);

    // Use ISO date parsing

    checkArgumentClass(parms, 0, OffsetDateTime.class, LocalDateTime.class, LocalDate.class, String.class);
    checkArgumentClass(parms, 1, OffsetDateTime.class, LocalDateTime.class, OffsetTime.class, LocalTime.class, String.class);

    TemporalAccessor dateParam = parse(parms[0], DATE_PARSERS);
    LocalDate localDate = getLocalDate(dateParam);
    ZoneOffset offsetFromDateParam = getOffset(dateParam);

    TemporalAccessor timeParam = parse(parms[1], TIME_PARSERS);
    LocalTime localTime = getLocalTime(timeParam);
    ZoneOffset offsetFromTimeParam = getOffset(timeParam);

    // The date's offset wins, and the time's offset fills in only when the date has none. Date
    // 2020-01-02+02:00 with time 12:30 gives 2020-01-02T12:30+02:00, while +02:00 paired with
    // 12:30+01:00 raises differentTimeZones.
    ZoneOffset offset = offsetFromDateParam;

    if (offsetFromDateParam == null) {
      offset = offsetFromTimeParam;
    } else if (offsetFromTimeParam != null && !offsetFromDateParam.equals(offsetFromTimeParam)) {
      // Both parameters have a ZoneOffset.
      // They must be equal.
      throw new ExprLangFunctionException(Messages.getMessage("ExprValue.differentTimeZones"));
    }

    // When neither side carries an offset, ExprValueUtils.getOffset chooses one for this local
    // date and time.
    return offset != null ? OffsetDateTime.of(localDate, localTime, offset)
      : OffsetDateTime.of(localDate, localTime, ExprValueUtils.getOffset(localDate, localTime));
  }

  /**
   * Strings go through the formatter list. Temporal objects have already passed checkArgumentClass
   * and are returned unchanged, so their own fields supply the date, time and offset.
   */
  private TemporalAccessor parse(Object param, DateTimeFormatter[] parsers) {
    if (param instanceof String) {
      return parse((String) param, parsers);
    } else if (param instanceof TemporalAccessor) {
      return (TemporalAccessor) param;
    } else {
      throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.unsupportedInput", param.getClass()));
    }
  }

  private TemporalAccessor parse(String dateParam, DateTimeFormatter[] parsers) {
    TemporalAccessor ta = null;

    // DateTimeFormatter.parse throws on failure instead of returning null, so a parse exception
    // just moves on to the next formatter, and the first success ends the loop.
    for (DateTimeFormatter parser : parsers) {
      try {
        ta = parser.parse(dateParam);
        if (ta != null) {
          break;
        }
      } catch (DateTimeParseException e) {
        // NOP
      }
    }

    // Reached only when every formatter rejected the string.
    if (ta == null) {
      throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidInput", dateParam));
    }

    return ta;
  }

  private LocalDate getLocalDate(TemporalAccessor ta) {
    // LocalDate::from throws DateTimeException when the accessor has no date fields.
    return ta.query(LocalDate::from);
  }

  private ZoneOffset getOffset(TemporalAccessor ta) {
    // Returns null instead of throwing when the accessor has no offset, and the null checks in
    // call rely on that.
    return ta.query(TemporalQueries.offset());
  }

  private LocalTime getLocalTime(TemporalAccessor ta) {
    return ta.query(LocalTime::from);
  }

  @Override
  public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
    // Position 0 takes date-like types and any other position takes time-like ones, matching the
    // class checks in call.
    checkNumberOfArgumentsAndPosition(nbrOfArgs, position);

    if (position == 0) {
      return isOneOfArgTypes(type, "string", "datetime", "date");
    } else {
      return isOneOfArgTypes(type, "string", "datetime", "time");
    }
  }

}

/*
 * Parses a string into an OffsetDateTime with a caller-supplied DateTimeFormatter pattern, for the
 * parseDateTime function. A new formatter is built on every call, and fields the pattern leaves
 * out are defaulted, so partial patterns still yield a full date-time.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class ParseDateTime extends AbstractExprLangFunction {

	public static final String NAME = "parseDateTime";

	public ParseDateTime() {
		super(NAME, RESULT_DATETIME_CLASS, 2, DselArgType.STRING_ARRAY_2);
	}

	@Override
	public String getDefaultCategory() {
		return DselFunctionCategory.TEMPORAL;
	}

	@Override
	public Object call(Object... parms) throws ExprLangFunctionException {
		checkNbrOfArguments(parms, 2);
		checkArgumentClass(parms, 0, String.class);
		checkArgumentClass(parms, 1, String.class);

		String inputValue = parms[0].toString();
		String pattern = unescape(parms[1].toString());

		// parseDefaulting fills a field only when the input did not supply it: month and day
		// default to 1, time fields to 0 and the offset to UTC. For example, "12/03/2020 14:05"
		// with "dd/MM/yyyy HH:mm" gives 2020-03-12T14:05Z. A malformed pattern makes appendPattern
		// throw IllegalArgumentException.
		DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern(pattern)
				.parseDefaulting(ChronoField.MONTH_OF_YEAR, 1L).parseDefaulting(ChronoField.DAY_OF_MONTH, 1L)
				.parseDefaulting(ChronoField.HOUR_OF_DAY, 0L).parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0L)
				.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0L).parseDefaulting(ChronoField.NANO_OF_SECOND, 0L)
				.parseDefaulting(ChronoField.OFFSET_SECONDS, 0L).toFormatter();

		// Input that does not match throws DateTimeParseException from here, and it is not wrapped
		// in ExprLangFunctionException.
		return OffsetDateTime.parse(inputValue, formatter);

	}

	private String unescape(String s) {
		return s.replace("'", "'");
	}
}

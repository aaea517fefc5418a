/*
 * Returns the current date-time and takes no arguments; it uses the JVM's default time zone as
 * reported by Calendar, with that zone's offset at this moment.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public class GetCurrentDateTime extends AbstractExprLangFunction {

	public static final String NAME = "getCurrentDateTime";

	public GetCurrentDateTime() {
		super(NAME, RESULT_DATETIME_CLASS);
	}

	@Override
	public Object call(Object... parms) throws ExprLangFunctionException {
		checkNbrOfArguments(parms, 0);
		TimeZone tz = Calendar.getInstance().getTimeZone();
		// The offset follows the zone's daylight-saving rules, so it can differ across the year.
		return OffsetDateTime.now(tz.toZoneId());
	}
}

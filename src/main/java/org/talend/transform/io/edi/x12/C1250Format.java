package org.talend.transform.io.edi.x12;

import java.util.EnumSet;
import java.util.Set;

/**
 * X12 date/time period format qualifiers (data element 1250), which give the layout of the date
 * or range in the following 1251 element. The predicates group them by the kind of value they
 * describe.
 */
public enum C1250Format {
    // years
    CC, CY, YY,
    // year and month (CD month text and year, CQ year and quarter, TQ month and 2-digit year, Y0 year and month text)
    CD, CM, CQ, TQ, YM, Y0,
    // month and day, month, day
    MD, MM, M0, DD,
    // dates
    D6, D8, DB, EH, KA, TC, TT, TU,
    // date and time
    DT, TR, RTS,
    // times
    TM, TS,
    // ranges
    DA, RD, DTS, RD2, RD4, RD5, RD6, RD8, RDM, RDT, RMD, YMM;

    private static final Set<C1250Format> YEARS = EnumSet.of(CC, CY, YY);

    private static final Set<C1250Format> YEAR_MONTHS = EnumSet.of(CD, CM, CQ, TQ, YM, Y0);

    private static final Set<C1250Format> DATES = EnumSet.of(D6, D8, DB, EH, KA, TC, TT, TU);

    private static final Set<C1250Format> DATE_TIMES = EnumSet.of(DT, TR, RTS);

    private static final Set<C1250Format> MONTHS = EnumSet.of(MM, M0);

    private static final Set<C1250Format> TIMES = EnumSet.of(TM, TS);

    private static final Set<C1250Format> RANGES = EnumSet.of(DA, RD, DTS, RD2, RD4, RD5, RD6, RD8, RDM, RDT, RMD,
            YMM);

    public static boolean isYear(C1250Format format) {
        return YEARS.contains(format);
    }

    public static boolean isYearMonth(C1250Format format) {
        return YEAR_MONTHS.contains(format);
    }

    public static boolean isDate(C1250Format format) {
        return DATES.contains(format);
    }

    public static boolean isDateTime(C1250Format format) {
        return DATE_TIMES.contains(format);
    }

    public static boolean isMonthDay(C1250Format format) {
        return format == MD;
    }

    public static boolean isMonth(C1250Format format) {
        return MONTHS.contains(format);
    }

    public static boolean isDay(C1250Format format) {
        return format == DD;
    }

    public static boolean isTime(C1250Format format) {
        return TIMES.contains(format);
    }

    public static boolean isRange(C1250Format format) {
        return RANGES.contains(format);
    }
}

/*
 * Defines date fields that plug into java.time formatting and parsing through the TemporalField
 * interface. Each constant carries two functions: one derives the field's value from a LocalDate,
 * and one rebuilds a LocalDate from the parsed field map. getFrom reads a date from any accessor
 * and passes it to the first function, and resolve hands the map to the second. The week-based and
 * single-digit year resolvers take the missing century or decade from today's date, then call
 * adjustToFieldValues to apply the remaining parsed fields.
 */
package org.talend.transform.common.datetime;

import java.time.LocalDate;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalField;
import java.time.temporal.TemporalQueries;
import java.time.temporal.TemporalUnit;
import java.time.temporal.ValueRange;
import java.time.temporal.WeekFields;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Custom temporal fields. <br />
 * All fields are date based (TemporalField.isDateBased()).
 *
 */
public enum CustomTemporalField implements TemporalField {
    /**
     * Each century unit ranges from YYY00 to YYY99 Example: In 2018, the century is equal to 20.
     */
    // @formatter:off
	CENTURY("Century", ChronoUnit.YEARS, ChronoUnit.CENTURIES, ValueRange.of(0, 99), ChronoField.YEAR,
			new Function<LocalDate, Long>() {
				@Override
				public Long apply(LocalDate ld) {
					// Integer division drops the last two digits, so 2018 / 100 gives 20.
					return (long) (ld.getYear() / 100);
				}
			}, new BiFunction<Map<TemporalField, Long>, TemporalAccessor, TemporalAccessor>() {
				@Override
				public TemporalAccessor apply(Map<TemporalField, Long> fieldValues, TemporalAccessor ta) {
					// When the partial temporal already holds a date, null is returned and that
					// date is left as it is, so a date parsed another way takes precedence.
					if (ta.query(TemporalQueries.localDate()) != null) {// base already has date
						return null;
					}
					// CENTURY, MONTH_OF_YEAR and DAY_OF_MONTH must all be in the map, because
					// unboxing a missing entry throws NullPointerException. Century 20, month 3
					// and day 5 resolve to 2000-03-05.
					Long century = fieldValues.get(CENTURY);
					int year = century.intValue() * 100;
					int month = fieldValues.get(ChronoField.MONTH_OF_YEAR).intValue();
					int day = fieldValues.get(ChronoField.DAY_OF_MONTH).intValue();
					return LocalDate.of(year, month, day);
				}
			}),
    /**
     * The last two digits of the ISO week-based year. When resolving, the century is taken from the current date and
     * the date is found from the week of week-based year and the day of week.
     */
    // @formatter:on
    WEEKBASED_YY_YEAR("WeekBasedyy", IsoFields.WEEK_BASED_YEARS, ChronoUnit.FOREVER, ValueRange.of(0, 99),
            ChronoField.YEAR,
            new Function<LocalDate, Long>() {
                @Override
                public Long apply(LocalDate ld) {
                    // The ISO week-based year can differ from the calendar year at year
                    // boundaries. 2018-12-31 lies in week-based year 2019, so the value is 19.
                    int year = ld.get(WeekFields.ISO.weekBasedYear());
                    return (long) (year % 100);
                }
            },
            new BiFunction<Map<TemporalField, Long>, TemporalAccessor, TemporalAccessor>() {
                @Override
                public TemporalAccessor apply(Map<TemporalField, Long> fieldValues, TemporalAccessor ta) {
                    if (ta.query(TemporalQueries.localDate()) != null) {// base already has date
                        return null;
                    }
                    Long yy = fieldValues.get(WEEKBASED_YY_YEAR);
                    Long week = fieldValues.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
                    Long dayOfWeek = fieldValues.get(ChronoField.DAY_OF_WEEK);

                    // The century comes from the current date. Run in 2024 with yy 18, year
                    // becomes 2018.
                    int century = LocalDate.now().getYear() / 100;
                    int year = century * 100 + yy.intValue();
                    // The week-based year is set first so that the week and day of week are placed
                    // inside that year. A missing week or day-of-week entry fails on unboxing.
                    LocalDate localDate = LocalDate.now().with(IsoFields.WEEK_BASED_YEAR, year)
                            .with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, week).with(ChronoField.DAY_OF_WEEK, dayOfWeek);
                    // This re-applies the supported fields in the map. The custom fields pass
                    // isSupportedBy, but their adjustInto returns the date unchanged.
                    return adjustToFieldValues(fieldValues, localDate);
                }
            }),

    /**
     * The last digit of the year. When resolving, the decade is taken from the current date.
     */
    // @formatter:off
	SINGLE_YEAR("SingleYear", ChronoUnit.YEARS, ChronoUnit.YEARS, ValueRange.of(0, 9), ChronoField.YEAR,
			new Function<LocalDate, Long>() {
				@Override
				public Long apply(LocalDate ld) {
					// Keeps only the last digit, so 2018 gives 8.
					return (long) (ld.getYear() % 10);
				}
			}, new BiFunction<Map<TemporalField, Long>, TemporalAccessor, TemporalAccessor>() {
				@Override
				public TemporalAccessor apply(Map<TemporalField, Long> fieldValues, TemporalAccessor ta) {
					if (ta.query(TemporalQueries.localDate()) != null) {// base already has date
						return null;
					}
					Long singleYear = fieldValues.get(SINGLE_YEAR);
					// Run in 2024, the decade is 202, and a single year of 8 gives 2028, possibly
					// a future year.
					int decade = LocalDate.now().getYear() / 10;
					int year = decade * 10 + singleYear.intValue();
					// January 1 is only a base. Month and day entries in the map overwrite it in
					// adjustToFieldValues.
					LocalDate localDate = LocalDate.of(year, FIRST_MONTH_OF_YEAR, FIRST_DAY_OF_MONTH);
					return adjustToFieldValues(fieldValues, localDate);
				}
			}),
    /**
     * Year divided into two units. First unit ranges between January to June and second between July to December
     * included respectively.
     */
    // @formatter:on
    HALF_OF_YEAR("HalfOfYear", ChronoUnit.MONTHS, ChronoUnit.MONTHS, ValueRange.of(1, 2), ChronoField.MONTH_OF_YEAR,
            new Function<LocalDate, Long>() {
                @Override
                public Long apply(LocalDate ld) {
                    int monthValue = ld.getMonthValue();
                    // Months up to DateTimeFormats.HALF_YEAR_UNIT map to 1 and later months map to
                    // 2.
                    return (long) (monthValue <= DateTimeFormats.HALF_YEAR_UNIT ? 1 : 2);
                }
            },
            new BiFunction<Map<TemporalField, Long>, TemporalAccessor, TemporalAccessor>() {
                @Override
                public TemporalAccessor apply(Map<TemporalField, Long> fieldValues, TemporalAccessor ta) {
                    if (ta.query(TemporalQueries.localDate()) != null) {// base already has date
                        return null;
                    }
                    Long halfOfYear = fieldValues.get(HALF_OF_YEAR);
                    int year = fieldValues.get(ChronoField.YEAR).intValue();
                    // A half of 1 gives January and any other value gives July. The parsed day is
                    // kept and MONTH_OF_YEAR is not read, so half 2, day 15 and year 2018 resolve
                    // to 2018-07-15.
                    int month = halfOfYear.intValue() == 1 ? 1 : 7;
                    int day = fieldValues.get(ChronoField.DAY_OF_MONTH).intValue();
                    return LocalDate.of(year, month, day);
                }
            }),
    /**
     * Each month ranges between 1st day of month to 15th and 16th to last day of month included respectively.
     */
    // @formatter:off
	HALF_OF_MONTH("HalfOfMonth", ChronoUnit.DAYS, ChronoUnit.DAYS, ValueRange.of(1, 2), ChronoField.DAY_OF_MONTH,
			new Function<LocalDate, Long>() {
				@Override
				public Long apply(LocalDate ld) {
					int dayOfMonth = ld.getDayOfMonth();
					// Day 15 gives 1 and day 16 gives 2.
					return (long) (dayOfMonth <= HALF_MONTH_UNIT ? 1 : 2);
				}
			}, new BiFunction<Map<TemporalField, Long>, TemporalAccessor, TemporalAccessor>() {
				@Override
				public TemporalAccessor apply(Map<TemporalField, Long> fieldValues, TemporalAccessor ta) {
					if (ta.query(TemporalQueries.localDate()) != null) {// base already has date
						return null;
					}
					Long halfOfMonth = fieldValues.get(HALF_OF_MONTH);
					int year = fieldValues.get(ChronoField.YEAR).intValue();
					int month = fieldValues.get(ChronoField.MONTH_OF_YEAR).intValue();
					// DAY_OF_MONTH is not read. The date is set to the first day of the half,
					// either the 1st or the 16th.
					int day = halfOfMonth.intValue() == 1 ? 1 : 16;
					return LocalDate.of(year, month, day);
				}
			}),
    /**
     * Month divided into units of ten days (1-10, 11-20, 21-30), the 31st day being the fourth unit.
     */
	TEN_DAYS("EveryTenDays", ChronoUnit.DAYS, ChronoUnit.DAYS, ValueRange.of(1, 4), ChronoField.DAY_OF_MONTH,
			new Function<LocalDate, Long>() {
				@Override
				public Long apply(LocalDate ld) {
				    int dayOfMonth = ld.getDayOfMonth();
				    // This is ceiling division by ten. Day 10 gives 1, day 11 gives 2, and day 31
				    // gives 3 + 1 = 4.
				    long tenDays = dayOfMonth / TEN_DAYS_UNIT + ((dayOfMonth % TEN_DAYS_UNIT) > 0  ? 1 : 0);
					return tenDays;
				}
			}, new BiFunction<Map<TemporalField, Long>, TemporalAccessor, TemporalAccessor>() {
				@Override
				public TemporalAccessor apply(Map<TemporalField, Long> fieldValues, TemporalAccessor ta) {
					if (ta.query(TemporalQueries.localDate()) != null) {// base already has date
						return null;
					}
					Long tenDaysFactor = fieldValues.get(TEN_DAYS);
					int year = fieldValues.get(ChronoField.YEAR).intValue();
					int month = fieldValues.get(ChronoField.MONTH_OF_YEAR).intValue();
					// Unit 4 gives day 31, which LocalDate.of rejects with a DateTimeException in
					// months of 30 days or fewer.
					int day = ((tenDaysFactor.intValue() - 1) * TEN_DAYS_UNIT) + 1;
					return LocalDate.of(year, month, day);
				}
			});
    // @formatter:on

    private static final int FIRST_DAY_OF_MONTH = 1;

    private static final int FIRST_MONTH_OF_YEAR = 1;

    private static final int HALF_MONTH_UNIT = 15;

    private static final int TEN_DAYS_UNIT = 10;

    private final String name;

    private final TemporalUnit baseUnit;

    private final TemporalUnit rangeUnit;

    private final ValueRange range;

    private final ChronoField relatedChronoField;

    /**
     * Assigned only in the constructor. It turns a date into this field's value for getFrom.
     */
    private Function<LocalDate, Long> longFunction;

    /**
     * Called by resolve, with the parsed field map and the partial temporal.
     */
    private BiFunction<Map<TemporalField, Long>, TemporalAccessor, TemporalAccessor> resolverFunction;

    private CustomTemporalField(String name, TemporalUnit baseUnit, TemporalUnit rangeUnit, ValueRange range,
            ChronoField relatedChronoField, Function<LocalDate, Long> longFunction,
            BiFunction<Map<TemporalField, Long>, TemporalAccessor, TemporalAccessor> resolverFunction) {
        this.name = name;
        this.baseUnit = baseUnit;
        this.rangeUnit = rangeUnit;
        this.range = range;
        this.relatedChronoField = relatedChronoField;
        this.longFunction = longFunction;
        this.resolverFunction = resolverFunction;
    }

    @Override
    public String getDisplayName(Locale locale) {
        return name;
    }

    @Override
    public TemporalUnit getBaseUnit() {
        return baseUnit;
    }

    @Override
    public TemporalUnit getRangeUnit() {
        return rangeUnit;
    }

    @Override
    public ValueRange range() {
        return range;
    }

    @Override
    public boolean isDateBased() {
        return true;
    }

    @Override
    public boolean isTimeBased() {
        return false;
    }

    @Override
    public boolean isSupportedBy(TemporalAccessor temporal) {
        // Support follows the related ChronoField, so any accessor with YEAR, MONTH_OF_YEAR or
        // DAY_OF_MONTH is treated as supporting the field.
        return temporal.isSupported(relatedChronoField);
    }

    @Override
    public ValueRange rangeRefinedBy(TemporalAccessor temporal) {
        // The temporal is ignored, so TEN_DAYS reports 1 to 4 even for a 28-day month.
        return range;
    }

    @Override
    public long getFrom(TemporalAccessor temporal) {
        // A date can be read from LocalDate, LocalDateTime and similar types. A time-only accessor
        // yields null here, and the method then returns 0.
        LocalDate ld = temporal.query(TemporalQueries.localDate());
        if (ld == null) {
            return 0;
        }
        return longFunction.apply(ld);
    }

    @Override
    public <R extends Temporal> R adjustInto(R temporal, long newValue) {
        // The temporal is returned unchanged, so calling with on these fields has no effect.
        // adjustToFieldValues relies on this when the map contains custom fields.
        return temporal;
    }

    @Override
    public TemporalAccessor resolve(Map<TemporalField, Long> fieldValues, TemporalAccessor partialTemporal,
            ResolverStyle resolverStyle) {
        // The resolver style is ignored, so strict, smart and lenient parsing behave the same.
        return resolverFunction.apply(fieldValues, partialTemporal);
    }

    static TemporalAccessor adjustToFieldValues(Map<TemporalField, Long> fieldValues, Temporal partialTemporal) {
        Temporal temporal = partialTemporal;
        // Entries are applied in the map's iteration order, and a later entry overwrites an
        // earlier one for the same field. Starting from 2018-01-01 with MONTH_OF_YEAR 3 and
        // DAY_OF_MONTH 5, the result is 2018-03-05.
        for (Map.Entry<TemporalField, Long> fieldValue : fieldValues.entrySet()) {
            TemporalField field = fieldValue.getKey();
            // Fields the temporal does not support are skipped rather than raising an exception.
            if (field.isSupportedBy(temporal)) {
                temporal = temporal.with(field, fieldValue.getValue());
            }
        }
        return temporal;
    }

}

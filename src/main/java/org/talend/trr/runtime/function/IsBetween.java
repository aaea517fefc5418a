/*
 * Expression-language function isBetween(value, a, b) that decides whether the first of three
 * arguments lies between the other two, comparing them as numbers or as dates. The arguments are
 * tried in order as all Number, all LocalDate, all numeric strings, then all ISO date strings. The
 * two bounds may come in either order, since each helper swaps them before comparing.
 */
package org.talend.trr.runtime.function;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;

/**
 * Checks if a param is between two others. Bounds are included for numbers, excluded for dates.
 *
 * isBetween(2, 1, 5) //true
 * isBetween(5, 1, 5) //true
 * isBetween(0, 1, 5)  //false
 *
 * isBetween(d'2019-01-01', d'2018-01-01', d'2020-01-01') //true
 * isBetween(d'2018-01-01', d'2019-01-01', d'2020-01-01') //false
 */
public class IsBetween implements ExprLangFunction {

    @Override
    public String getName() {
        return "isBetween";
    }

    @Override
    public Object call(ExprLangContext exprLangContext, Object... objects) {

        if(objects.length != 3) {
            throw new FunctionException(String.format("Wrong number of parameters (expected: 3, found: %d)", objects.length));
        }

        List<Object> params = Arrays.asList(objects);

        //Numbers are of various types, we have not converted them all to BigDecimal yet
        if(params.stream().allMatch(obj -> obj instanceof Number)) {
            return isNumberBetween(params.stream().map(p -> (Number)p).collect(Collectors.toList()));
        }

        if(params.stream().allMatch(obj -> obj instanceof LocalDate)) {
            return isDateBetween(params.stream().map(p -> (LocalDate)p).collect(Collectors.toList()));
        }

        // Also reached when Numbers and numeric strings are mixed, since each value's toString is
        // parsed; a LocalDate's text is not a creatable number, so dates fall through to the next
        // step.
        if(params.stream().allMatch(obj -> NumberUtils.isCreatable(obj.toString()))) {
            return isNumberBetween(params.stream().map(p -> NumberUtils.createNumber(p.toString())).collect(Collectors.toList()));
        }

        // Last resort: any argument whose text is not a parseable ISO date, such as a number mixed
        // with a date, ends in a FunctionException.
        try {
            List<LocalDate> dates = params.stream().map(d -> LocalDate.parse(d.toString())).collect(Collectors.toList());
            return isDateBetween(dates);

        } catch (DateTimeParseException e){
            throw new FunctionException("Unable to compare the parameters", e);
        }
    }

    private boolean isDateBetween(List<LocalDate> dates) {
        LocalDate toCompare = dates.get(0);
        if(dates.get(2).isBefore(dates.get(1))) {
            Collections.swap(dates, 1, 2);
        }
        LocalDate min = dates.get(1);
        LocalDate max = dates.get(2);
        return (toCompare.isAfter(min) && toCompare.isBefore(max));

    }

    /**
     * Converts each value via toString to BigDecimal so Integer, Long, Double and the like compare
     * exactly; compareTo > -1 and < 1 keep both ends, so isBetween(3, 5, 1) swaps the bounds to
     * 1..5 and returns true, and isBetween(5, 1, 5) is true.
     */
    private boolean isNumberBetween(List<Number> numbers) {
        List<BigDecimal> decNumbers = numbers.stream().map(n -> new BigDecimal(n.toString())).collect(Collectors.toList());

        if(decNumbers.get(1).compareTo(decNumbers.get(2)) > 0) {
            Collections.swap(decNumbers,1,2);
        }
        BigDecimal toCompare = decNumbers.get(0);
        BigDecimal min = decNumbers.get(1);
        BigDecimal max = decNumbers.get(2);

        return (toCompare.compareTo(min) > -1 && toCompare.compareTo(max) < 1);
    }
}

package org.talend.trr.runtime.function;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.builtin.ExtractFromDateTime;

/**
 * An abstract class used to quickly build functions that will return whether a value is included in a given field
 * of a date.
 * It reuses the extractFromDateTime function to parse the date.
 */
public abstract class IsInFromDateTime extends ExtractFromDateTime {

    // Data is only populated when we use the constructor that takes a file (only used for comparaison of strings)
    private final List<List<String>> data = new ArrayList<>();

    /**
     * Part name passed to ExtractFromDateTime, e.g. "Month".
     */
    private final String extractPart;

    /**
     * To use when the comparison is done on a string (engish date name for month or day of week) and not a number (Year, Day of month)
     * @param dataFilename the name of the CSV file to load the data from.
     * @param extractPart the name of the part of the date that this function extract. Refer to those used by the ExtracctFromDatetime function.
     */
    public IsInFromDateTime(String dataFilename, String extractPart) {
        // Line n of the file must hold the names for value n, because lookup uses extractedValue -
        // 1.
        loadData(dataFilename);
        this.extractPart = extractPart;
    }

    /**
     * To use when the comparison is done on a number, not a string (Year, Day of month). For english date names (month or day of week), see
     * the other constructor.
     * @param extractPart  the name of the part of the date that this function extract. Refer to those used by the ExtracctFromDatetime function.
     */
    public IsInFromDateTime(String extractPart) {
        this.extractPart = extractPart;
    }


    /**
     * Do not override this method in the functions that extend this class.
     * Extract the configured part from a date and compare it to the expected number (or name).
     *
     * @param params:
     *  param Date: the date to extract the part from.
     *  param Expected: the expected number, or its name in english. The name is NOT case sensitive.
     * @return true if the extracted part matches the expected value.
     */
    @Override
    public Object call(Object... params) throws ExprLangFunctionException {

        checkNbrOfArguments(params, 2);
        checkArgumentsNotNull(params);

        try {
            // Delegates parsing and extraction to ExtractFromDateTime. A parse failure arrives as
            // ExprValueException.
            Integer extractedValue = (Integer) super.call(params[0], extractPart);

            if(extractedValue != null) {
                if(NumberUtils.isCreatable(params[1].toString())) {
                    // equals is type-sensitive, so the expected number must come out as an Integer
                    // to match.
                    return NumberUtils.createNumber(params[1].toString()).equals(extractedValue);
                }
                //Sometimes the param is a number but in a string format, for example '11' (month) and should be matched against the number 11
                // so we check if it is a number before we check if it is a string
                if(!data.isEmpty()) {
                    // Month 11 reads data.get(10), the 11th non-empty line of the file.
                    List<String> values = data.get(extractedValue - 1); //Months and days are not 0 bases, but we are
                    // Both sides are lowercased, so "NOVEMBER" and "november" match alike.
                    return values.contains(params[1].toString().toLowerCase());
                }
            }
        } catch (ExprValueException exc) {
            throw new FunctionException(String.format("Cannot parse the datetime argument '%s': %s", params[0], exc.getMessage()));
        }

        // Reached when nothing was extracted, or when the expected value is not a number and no
        // names file was loaded.
        return false;
    }

    /**
     * Populate the data from a file, one lowercased list of names per non-empty line.
     *
     * @param filename the name of the classpath resource we want to load from
     */
    private void loadData(String filename) {
        // Loaded through the context class loader. A missing resource yields null, and the Scanner
        // then fails the constructor.
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename);
        try (Scanner scanner = new Scanner(is)) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (StringUtils.isNotEmpty(line)) {
                    // A line may hold several names separated by ';', all matching the same value.
                    // Empty lines are skipped so they do not shift the numbering.
                    data.add(Arrays.stream(line.split(";")).map(String::toLowerCase).collect(Collectors.toList()));

                }
            }
        }
    }
}

/*
 * Masks or generates values for runtime jobs through static entry points that each pick a
 * data-quality FunctionType and hand the value to mask. mask asks the shared FunctionFactory for a
 * function suited to the value's type as reported by TypeTester. It then configures that function
 * with an extra-parameter string and the shared SecureRandom, and returns the masked row. The
 * factory, tester and random source are static, so every call uses the same instances.
 */
package org.talend.transform.runtime.common;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

import org.talend.transform.dataquality.datamasking.FunctionFactory;
import org.talend.transform.dataquality.datamasking.FunctionType;
import org.talend.transform.dataquality.datamasking.TypeTester;
import org.talend.transform.dataquality.datamasking.functions.Function;

/**
 * Masking Stuff
 * 
 */
public class RuntimeMaskingSupport {

    private static final String EMPTY_VALUE = "";

    /**
     * Each of these five names equals the name of one public entry point below.
     */
    public static final String GENERATE = "generate";

    public static final String MASK_ADDRESS = "maskAddress";

    public static final String MASK_EMAIL = "maskEmail";

    public static final String REMOVE_FIRST = "removeFirstChars";

    public static final String REPLACE_ALL = "replaceAll";

    /**
     * Passed as the extra-parameter string by the entry points whose functions take no argument.
     */
    private static final String EMPTY_EXTRAPARAMETERS = "";

    /**
     * generate picks a constant by its ordinal, so declaration order is part of the contract: "0"
     * selects GEN_ACCTNUM and "5" selects GENERATE_SSN_US, and reordering or inserting constants
     * changes what a given ordinal means.
     */
    public static enum GenerateFunction {

        GEN_ACCTNUM      (Messages.RuntimeMaskingSupport_genAcctNo, FunctionType.GENERATE_ACCOUNT_NUMBER),
        GEN_CC           (Messages.RuntimeMaskingSupport_genCc, FunctionType.GENERATE_CREDIT_CARD),
        GEN_PHONE_FR     (Messages.RuntimeMaskingSupport_genFrPhoneNo, FunctionType.GENERATE_PHONE_NUMBER_FRENCH),
        GENERATE_PHONE_US(Messages.RuntimeMaskingSupport_genUsPhoneNo, FunctionType.GENERATE_PHONE_NUMBER_US),
        GEN_SSN_FR       (Messages.RuntimeMaskingSupport_genSsnFr, FunctionType.GENERATE_SSN_FRENCH),
        GENERATE_SSN_US  (Messages.RuntimeMaskingSupport_genSsnUs, FunctionType.GENERATE_SSN_US);

        /**
         * toString returns this display text instead of the constant name.
         */
        String _displayStr;
        FunctionType _fnType;

        private GenerateFunction(String displayStr, FunctionType fnType) {
            _displayStr = displayStr;
            _fnType = fnType;
        }

        public FunctionType getFunctionType() {
            return _fnType;
        }

        @Override
        public String toString() {
            return _displayStr;
        }
    }

    private static FunctionFactory fFactory = new FunctionFactory();
    private static TypeTester typeTester = new TypeTester();
    /**
     * Handed to every function's parse call as its random source.
     */
    private static Random maskSeed = new SecureRandom();

    /**
     * The ordinal string is parsed as a decimal int, so non-numeric text throws
     * NumberFormatException. An ordinal of 6 or more matches no constant and returns the value
     * unmasked. A null value becomes the empty string first, so mask still runs the generator
     * instead of returning early.
     */
    public static String generate(String value, String genFunctionOrdinal) {

        if ( value == null ) value = EMPTY_VALUE;
        final GenerateFunction[] functions = GenerateFunction.values();
        final int intOrdinal = Integer.valueOf(genFunctionOrdinal);

        if ( intOrdinal < functions.length ) {
            return (String) mask(value, EMPTY_EXTRAPARAMETERS, functions[intOrdinal]._fnType);
        }

        return value;
    }

    public static String maskAddress(String addressValue) {

        return (String) mask(addressValue, EMPTY_EXTRAPARAMETERS, FunctionType.MASK_ADDRESS);
    }

    public static String maskEmail(String emailAddress) {

        return (String) mask(emailAddress, EMPTY_EXTRAPARAMETERS, FunctionType.MASK_EMAIL);
    }

    /**
     * The count is trimmed before parsing, so " 3 " is accepted and passed on as "3". Zero or a
     * negative count returns the input untouched without calling mask.
     */
    public static String removeFirstChars(String inputStr, String length) {

        int lengthInt = Integer.valueOf(length.trim());
        if ( lengthInt <= 0 ) return inputStr;
        return (String) mask(inputStr, String.valueOf(lengthInt), FunctionType.REMOVE_FIRST_CHARS);
    }

    /**
     * The replacement text goes to the function unchanged as its extra parameter.
     */
    public static String replaceAll(String inputStr, String replacement) {

        return (String) mask(inputStr, replacement, FunctionType.REPLACE_ALL);
    }

    /**
     * Shared worker for every entry point: a null value or type yields the empty string, a value
     * of one of six exact classes is masked, and a value of any other class leaves the result
     * null.
     */
    private static Object mask(Object value, String extraParameters, FunctionType functionType) {

        if ( value == null || functionType == null ) {
            return EMPTY_VALUE;
        }

        Object maskedValue = null;
        Function function = null;

        try {
            // Branches compare the exact runtime class, so a subclass of Date matches none of
            // them. Each branch fetches the function for the detected type, configures it through
            // parse, and only then generates the row.
            Class<? extends Object> valueClass = value.getClass();

            // XXX: this duplicated code is wierd. Can we do better?
            if ( String.class.equals(valueClass) ) {
                function = fFactory.getFunction(functionType, typeTester.getType((String) value));
                function.parse(extraParameters, false, maskSeed);
                maskedValue = function.generateMaskedRow((String) value);
            }
            else if ( Integer.class.equals(valueClass) ) {
                function = fFactory.getFunction(functionType, typeTester.getType((Integer) value));
                function.parse(extraParameters, false, maskSeed);
                maskedValue = function.generateMaskedRow((Integer) value);
            }
            else if ( Long.class.equals(valueClass) ) {
                function = fFactory.getFunction(functionType, typeTester.getType((Long) value));
                function.parse(extraParameters, false, maskSeed);
                maskedValue = function.generateMaskedRow((Long) value);
            }
            else if ( Float.class.equals(valueClass) ) {
                function = fFactory.getFunction(functionType, typeTester.getType((Float) value));
                function.parse(extraParameters, false, maskSeed);
                maskedValue = function.generateMaskedRow((Float) value);
            }
            else if ( Double.class.equals(valueClass) ) {
                function = fFactory.getFunction(functionType, typeTester.getType((Double) value));
                function.parse(extraParameters, false, maskSeed);
                maskedValue = function.generateMaskedRow((Double) value);
            }
            else if ( Date.class.equals(valueClass) ) {
                function = fFactory.getFunction(functionType, typeTester.getType((Date) value));
                function.parse(extraParameters, false, maskSeed);
                maskedValue = function.generateMaskedRow((Date) value);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            // XXX: the error is only printed; callers get a null masked value.
            e.printStackTrace();
        }

        return maskedValue;
    }
}

package org.talend.transform.schema;

/**
 * Utility class to regroup constants info relative to Cobol metadata.
 */
public final class SchemaCobolConstants {

	public static final String COBOL_DECIMAL_TYPE = "talend.cobol.decimal.type"; //$NON-NLS-1$

    /*
     * To specify whether a given integer or decimal item has a sign.
     */
    public static final String COBOL_SIGNED = "talend.cobol.signed"; //$NON-NLS-1$

    /*
     * To specify whether the sign is added to last digit of input stream.
     */
    public static final String COBOL_SIGN_OVERPUNCH = "talend.cobol.sign.overpunch"; //$NON-NLS-1$

    /*
     * To specify whether the sign is added as a separate character of the input stream (leading or trailing).
     */
    public static final String COBOL_SIGN_SEPARATE = "talend.cobol.sign.separate"; //$NON-NLS-1$

    /*
     * To specify whether the input should be spaces only if decimal equals to zero
     */
    public static final String COBOL_BLANK_WHEN_ZERO = "talend.cobol.blank.when.zero"; //$NON-NLS-1$

    /*
     * To specify whether the last value of an ARRAY is linked to an integer. This integer defines the number of items in the
     * ARRAY.
     */
    public static final String COBOL_ODO_OBJECT = "talend.cobol.odo.object";

    /*
     * To specify whether a complex type contains fields with cobol level 88
     */
    public static final String COBOL_LEVEL88 = "talend.cobol.level88";

    /**
     * Decimal encodings an item can use: DISPLAY, ZONED or PACKED.
     */
    public enum CobolDecimalType {
        DISPLAY,
        ZONED,
        PACKED
    }

    /**
     * Where a separate sign character sits, before or after the digits.
     */
    public enum CobolDecimalSignLocation {
        LEADING,
        TRAILING
    }

    /**
     * The class holds only constants, so instantiation is blocked.
     */
    private SchemaCobolConstants() {
    }
}

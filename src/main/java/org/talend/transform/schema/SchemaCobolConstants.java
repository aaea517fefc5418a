/*
 * Holds the metadata keys for COBOL-specific field settings, all under "talend.cobol.", plus two
 * enums for decimal type and sign location. The private constructor keeps it a holder of statics.
 */
package org.talend.transform.schema;

public final class SchemaCobolConstants {

	// Cobol specific implementation
	public static final String COBOL_DECIMAL_TYPE = "talend.cobol.decimal.type";
	public static final String COBOL_SIGNED = "talend.cobol.signed";
	public static final String COBOL_SIGN_OVERPUNCH = "talend.cobol.sign.overpunch";
	public static final String COBOL_SIGN_SEPARATE = "talend.cobol.sign.separate";
	public static final String COBOL_BLANK_WHEN_ZERO = "talend.cobol.blank.when.zero";
	public static final String COBOL_ODO_OBJECT = "talend.cobol.odo.object";
	public static final String COBOL_LEVEL88 = "talend.cobol.level88";

	/**
	 * Three values, declared in the order DISPLAY, ZONED, PACKED, which fixes their ordinals.
	 */
	public enum CobolDecimalType {
		DISPLAY, ZONED, PACKED
	};

	public enum CobolDecimalSignLocation {
		LEADING, TRAILING
	};

	private SchemaCobolConstants() {
	}

}

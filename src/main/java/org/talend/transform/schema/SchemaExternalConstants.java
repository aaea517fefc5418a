/*
 * Collects the string keys and fixed values that attach external context to schema elements:
 * names, length bounds, enum labels and notes, occurrence bounds, field flags, notes, memory
 * paths, data type and format, decimal precision and scale, and wrapper naming. Every key starts
 * with "talend.", while the DATA_TYPE_* and DATA_FORMAT_* strings are bare values without that
 * prefix. Representation lists fourteen representation kinds. The private constructor keeps the
 * class a holder of statics.
 */
package org.talend.transform.schema;

/**
 * Metadata keys associated with external context information
 * 
 */
public final class SchemaExternalConstants {

	// Original name preserved during Avro-based naming convention
	public static final String ORIGINAL_NAME = "talend.original.name";

	/**
	 * A separate key from ORIGINAL_NAME, so the two are distinct entries on the same element.
	 */
	public static final String EXTERNAL_NAME = "talend.external.name";

	// Original name defined in DSQL
	public static final String DSQL_NAME = "talend.dsql.name";

	// Min length for string, bytes, binary
	public static final String MIN_LENGTH = "talend.min.len";

	// Max length for string, bytes, binary
	public static final String MAX_LENGTH = "talend.max.len";

	// Value labels for enum used as String value
	public static final String ENUM_LABELS = "talend.enum.labels";

	// Description of enum note
	public static final String ENUM_NOTE_PURPOSES = "talend.enum.note.purposes";

	/**
	 * Each ENUM_NOTE_* key is the plural form of a NOTE_* key below, as
	 * "talend.enum.note.comments" is to "talend.note.comment". The two sets are different strings
	 * and cannot be swapped.
	 */
	public static final String ENUM_NOTE_COMMENTS = "talend.enum.note.comments";

	public static final String ENUM_NOTE_SEMANTICS = "talend.enum.note.semantics";

	public static final String ENUM_NOTE_USERS = "talend.enum.note.users";

	public static final String ENUM_NOTE_EXAMPLES = "talend.enum.note.examples";

	// Literal values for enum used as number or byte value
	public static final String ENUM_SYMBOLS = "talend.enum.symbols";

	// Ordering in Cobol source
	public static final String FIELD_SEQNO = "talend.field.seqno";

	// Maximum and minimum occurrences for array representation
	public static final String MAX_OCCURS = "talend.max.occurs";
	/**
	 * Independent of MAX_OCCURS, so each bound is set and read under its own key.
	 */
	public static final String MIN_OCCURS = "talend.min.occurs";

	// Invisibility
	public static final String FIELD_INVISIBLE = "talend.field.invisible";
	/**
	 * These two keys sit beside the invisibility key but are separate strings, each read on its
	 * own.
	 */
	public static final String FIELD_NULLABLE = "talend.field.nullable";
	public static final String FIELD_OMITTED = "talend.field.omitted";

	// Attribute used to identify the element used for iterating over rows. For
	// EDI/NCPDP Repeating recordset
	public static final String ROW_ELEMENT = "talend.row.element";

	// Conserve original description of record (for EDI)
	public static final String ORIGINAL_DESCRIPTION = "talend.original.description";

	// Notes
	public static final String NOTE_PURPOSE = "talend.note.purpose";
	public static final String NOTE_COMMENT = "talend.note.comment";
	public static final String NOTE_SEMANTIC = "talend.note.semantic";
	public static final String NOTE_USER = "talend.note.user";
	public static final String NOTE_EXAMPLE = "talend.note.example";

	// Keys in memory
	public static final String STORE_PATH = "talend.store.path";

	/**
	 * Held in memory like STORE_PATH, but under its own key.
	 */
	public static final String OVERRIDES_PATH = "talend.overrides.path";

	// Representation
	public enum Representation {
		/**
		 * Declaration order fixes the order of values() and each ordinal, so inserting a constant
		 * shifts the ordinals of those after it.
		 */
		XML, JSON, AVRO, X12, EDIFACT, HL7V2, COBOL, FLAT, CSV, SAP_IDOC, JAVA, MAP, NCPDP, DATABASE
	};

	// Data
	public static final String DATA_TYPE_BYTE = "byte";

	public static final String DATA_TYPE_SHORT = "short";

	public static final String DATA_TYPE_INT = "int";

	public static final String DATA_TYPE_LONG = "long";

	public static final String DATA_TYPE_UBYTE = "ubyte";

	public static final String DATA_TYPE_USHORT = "ushort";

	public static final String DATA_TYPE_UINT = "uint";

	public static final String DATA_TYPE_BOOLEAN = "boolean";

	public static final String DATA_TYPE_FLOAT = "float";

	public static final String DATA_TYPE_DOUBLE = "double";

	public static final String DATA_TYPE_CHARACTER = "character";

	public static final String DATA_TYPE_DURATION = "duration";

	public static final String DATA_TYPE_DECIMAL = "decimal";

	/**
	 * This is the key, as opposed to the bare DATA_TYPE_* words above, which carry no "talend."
	 * prefix.
	 */
	public static final String DATA_TYPE = "talend.data.type";

	// Date subtype
	public static final String DATA_FORMAT_DATE_CALENDAR = "calendar";
	/**
	 * These two are lower case, unlike the upper-case pattern strings that follow, so
	 * case-sensitive comparisons must use them exactly as written.
	 */
	public static final String DATA_FORMAT_DATE_TIMESTAMP = "timestamp";
	// date
	public static final String DATA_FORMAT_DATE_CCYYMMDD = "CCYYMMDD";
	public static final String DATA_FORMAT_DATE_YYMMDD = "YYMMDD";
	public static final String DATA_FORMAT_DATE_DDMMYY = "DDMMYY";
	public static final String DATA_FORMAT_DATE_MMDDYY = "MMDDYY";
	public static final String DATA_FORMAT_DATE_DDMMCCYY = "DDMMCCYY";
	public static final String DATA_FORMAT_DATE_CCYY_MM = "CCYY_MM";
	public static final String DATA_FORMAT_DATE_CCYY = "CCYY";
	public static final String DATA_FORMAT_DATE_CC = "CC";
	public static final String DATA_FORMAT_DATE_CCYYS = "CCYYS";
	public static final String DATA_FORMAT_DATE_CCYYQ = "CCYYQ";
	public static final String DATA_FORMAT_DATE_CCYYMM = "CCYYMM";
	public static final String DATA_FORMAT_DATE_CCYYMMM = "CCYYMMM";
	public static final String DATA_FORMAT_DATE_CCYYMMB = "CCYYMMB";
	public static final String DATA_FORMAT_DATE_CCYYMMA = "CCYYMMA";
	public static final String DATA_FORMAT_DATE_CCYYMMW = "CCYYMMW";
	public static final String DATA_FORMAT_DATE_CCYYWW = "CCYYWW";
	public static final String DATA_FORMAT_DATE_YY = "YY";
	public static final String DATA_FORMAT_DATE_YYS = "YYS";	
	public static final String DATA_FORMAT_DATE_YYMM = "YYMM";
	public static final String DATA_FORMAT_DATE_YYMMA = "YYMMA";
	public static final String DATA_FORMAT_DATE_YYMMMDD = "YYMMMDD";
	public static final String DATA_FORMAT_DATE_YYWW = "YYWW";
	public static final String DATA_FORMAT_DATE_YYWWD = "YYWWD";
	public static final String DATA_FORMAT_DATE_YYDDD = "YYDDD";
	public static final String DATA_FORMAT_DATE_YDDD = "YDDD";
	public static final String DATA_FORMAT_DATE_MM = "MM";
	public static final String DATA_FORMAT_DATE_MMM = "MMM";
	public static final String DATA_FORMAT_DATE_MMYY = "MMYY";
	public static final String DATA_FORMAT_DATE_MMMCCYY = "MMMCCYY";
	public static final String DATA_FORMAT_DATE_MMDDCCYY = "MMDDCCYY";
	public static final String DATA_FORMAT_DATE_MMDD = "MMDD";
	public static final String DATA_FORMAT_DATE_WW = "WW";
	public static final String DATA_FORMAT_DATE_DD = "DD";
	public static final String DATA_FORMAT_DATE_DDD = "DDD";

	// time
	public static final String DATA_FORMAT_TIME_HHMM = "HHMM";
	public static final String DATA_FORMAT_TIME_HHMMSSDD = "HHMMSSDD";
	public static final String DATA_FORMAT_TIME_HHMMSS = "HHMMSS";
	public static final String DATA_FORMAT_TIME_MMMMSS = "MMMMSS";

	// datetime
	public static final String DATA_FORMAT_DATETIME_CCYYMMDDHHMM = "CCYYMMDDHHMM";
	/**
	 * Differs from DATA_FORMAT_DATETIME_CCYYMMDDHHMM only by the T in the value, so exact string
	 * matching tells the two apart.
	 */
	public static final String DATA_FORMAT_DATETIME_CCYYMMDDTHHMM = "CCYYMMDDTHHMM";
	public static final String DATA_FORMAT_DATETIME_CCYYMMDDHHMMSS = "CCYYMMDDHHMMSS";
	public static final String DATA_FORMAT_DATETIME_CCYYMMDDHHMMZHHMM = "CCYYMMDDHHMMZHHMM";
	public static final String DATA_FORMAT_DATETIME_YYMMDDHHMM = "YYMMDDHHMM";
	public static final String DATA_FORMAT_DATETIME_YYMMDDHHMMSS = "YYMMDDHHMMSS";
	// additional format for isoperiod
	public static final String DATA_FORMAT_DATETIME_DDMMYYHHMM = "DDMMYYHHMM";
	public static final String DATA_FORMAT_DATETIME_DDMMCCYYHHMM = "DDMMCCYYHHMM";
	public static final String DATA_FORMAT_DATETIME_MMDDHHMM = "MMDDHHMM";
	public static final String DATA_FORMAT_DATETIME_DDHHMM = "DDHHMM";

	// duration subtype
	public static final String DATA_FORMAT_DURATION_ISO8601 = "ISO8601";
	public static final String DATA_FORMAT_DURATION_YEAR = "YEAR";
	public static final String DATA_FORMAT_DURATION_6MONTH = "6MONTH";
	public static final String DATA_FORMAT_DURATION_4MONTH = "4MONTH";
	public static final String DATA_FORMAT_DURATION_3MONTH = "3MONTH";
	public static final String DATA_FORMAT_DURATION_MONTH = "MONTH";
	/**
	 * Both the name and the value end with an underscore, and a lookup by value must include it.
	 */
	public static final String DATA_FORMAT_DURATION_HALF_MONTH_ = "HALF_MONTH_";
	public static final String DATA_FORMAT_DURATION_10DAY = "10DAY";
	public static final String DATA_FORMAT_DURATION_WEEK = "WEEK";
	public static final String DATA_FORMAT_DURATION_DAY = "DAY";
	public static final String DATA_FORMAT_DURATION_HOUR = "HOUR";
	public static final String DATA_FORMAT_DURATION_MINUTE = "MINUTE";
	public static final String DATA_FORMAT_DURATION_SECOND = "SECOND";

	// SAP additional formats
	public static final String DATA_FORMAT_SAP_INT = "sap_int";
	/**
	 * Lower case with an underscore, unlike the date, time and duration values above.
	 */
	public static final String DATA_FORMAT_SAP_DEC = "sap_dec";

	/**
	 * This is the key for the format, distinct from the format values above, which carry no
	 * "talend." prefix.
	 */
	public static final String DATA_FORMAT = "talend.data.format";

	public static final String DECIMAL_PRECISION = "talend.decimal.precision";

	/**
	 * Stored under its own key, apart from DECIMAL_PRECISION, so each is read separately.
	 */
	public static final String DECIMAL_SCALE = "talend.decimal.scale";

	// Default rep
	public static final String DEFAULT_REP = "talend.default.rep";

	// wrapper name for union type
	public static final String TYPE_WRAPPER_NAME_PREFIX = "__TypeWrapper_";

	// name for field in wrapping record for union type
	public static final String TYPE_WRAPPER_FIELD_NAME = "type";

	// wrapper name for xml attributes inside an Avro document that has an XML
	// implementation
	public static final String XML_ATTRIBUTES_WRAPPER_NAME_PREFIX = "__XmlAttributesWrapper_";

	/**
	 * Key under "talend.xml.", the same namespace as the key in SchemaXMLConstants.
	 */
	public static final String XML_ATTRIBUTES = "talend.xml.attributes";

	/**
	 * Private, so no instance of this constants holder can be made.
	 */
	private SchemaExternalConstants() {
	}

}

package org.talend.transform.runtime.common;

/**
 * Constants shared by runtime.
 **/
public class CommonConstants {

    // Constants -----------------------------------------------------------------------------------------------------

    public static final String TRUE = Boolean.TRUE.toString();
    /**
     * Boolean.toString gives lowercase text, so these hold "true" and "false".
     */
    public static final String FALSE = Boolean.FALSE.toString();
    /**
     * These two marker strings must stay different from each other and from ordinary field text,
     * so that a null and a missing value can be told apart.
     */
    public static final String NULL_VALUE = "_osdt987Null";
    public static final String MISSING_VALUE = "_789odtMissing";

    /**
     * NULL_VALUE begins with this prefix, so a test for the prefix also matches the null marker;
     * MISSING_VALUE does not begin with it.
     */
    public static final String ELEM_ATTR_PREFIX = "_osdt";

    public static final String QUALIFIED_FIELD_POSITION_ATTR = "__talendQualFieldPos";

    public static final char RESOURCE_SEPARATOR = '/';

    // Map Constants -------------------------------------------------------------------------------------------------

    public static final String MAPS_FOLDER = "Maps";
    public static final String STRUCTURES_FOLDER = "Structures";

    public static final String STUDIO_PROPERTIES_EXTENSION = "properties";

    // Parts of a date/time that can be extracted inside the maps
    public static final int EXTRACT_DATE = 1;
    /**
     * The EXTRACT codes run 1 to 13 with no gaps; a new part needs a number not yet used in this
     * set.
     */
    public static final int EXTRACT_TIME = 2;
    public static final int EXTRACT_YEAR = 3;
    public static final int EXTRACT_MONTH = 4;
    public static final int EXTRACT_DAY_OF_MONTH = 5;
    public static final int EXTRACT_HOUR = 6;
    public static final int EXTRACT_MINUTE = 7;
    public static final int EXTRACT_SECOND = 8;
    public static final int EXTRACT_MILLISECOND = 9;
    public static final int EXTRACT_TIMEZONE = 10;
    public static final int EXTRACT_DAY_OF_YEAR = 11;
    public static final int EXTRACT_DAY_OF_WEEK = 12;
    public static final int EXTRACT_WEEK_OF_YEAR = 13;

    // Used in with the adjustDate function inside the maps 
    public static final int ADD_YEARS = 1;
    /**
     * These codes reuse the numbers 1 to 8 already taken by the EXTRACT codes, so an int alone
     * does not say which set it belongs to; keep each set to its own function.
     */
    public static final int ADD_MONTHS = 2;
    public static final int ADD_WEEKS = 3;
    public static final int ADD_DAYS = 4;
    public static final int ADD_HOURS = 5;
    public static final int ADD_MINUTES = 6;
    public static final int ADD_SECONDS = 7;
    public static final int ADD_MILLISECONDS = 8;

    /**
     * The text values differ from the constant names, for example ITERSEQ holds "SimpleLoop"; Java
     * code refers to the constant, while stored data holds the text.
     */
    public static final String ITERSEQ = "SimpleLoop";
    public static final String ITERSORTKEYASCENDING = "AscendingSort";
    public static final String ITERSORTKEYDESCENDING = "DescendingSort";
    public static final String GETCONTEXTVARIABLE = "GetContextVariable";
    public static final String GETPROP = "GetMapProperty";
    public static final String EXECUTEMAP = "ExecuteMap";
    public static final String GETVARIABLE = "GetVariable";

    public static final String DATABASECOLUMN = "DatabaseColumn";

    public static final String GETVALUEFROMEXTERNALMAP = "GetValueFromExternalMap";
    public static final String PUTVALUETOEXTERNALMAP = "PutValueToExternalMap";

    /**
     * Parameter to decide if database lookups should use a cache.
     * 
     * This value should be a Boolean (or String that resolves to one). If true, repeated, identical lookups will result in
     * cached information, not re-querying the lookup tables.
     */
    public static final String DB_LOOKUP_CACHE = "lookupCache";

    /**
     * String parameter used to instruct the database lookup function to retrieve only a single, named column, instead of the
     * full set.
     */
    public static final String DB_LOOKUP_OUTPUT_COLUMN = "Output Column";

    public static final String IGNORE_SKIP_LINES_PROPERTY = "IgnoreSkipLines";

    /**
     * Parameter onto which any multipart specification is stored, in best format to be read as text or XML (and sent via
     * JSON).
     * 
     * For multipart, may be one of (a) Simple sentinal format, (b) Complete sentinal format, (c) Simple XML, or (d) Complete
     * XML.
     */
    public static final String MULTIPART_PROPERTY = "org.talend.transform.io.multipart";

    /**
     * Parameter to hold external map information. If this is an xml string, it will act like a list of external maps.
     */
    public static final String TRANSFORM_EXTERNAL_MAP = "org.talend.transform.externalmap";

    /**
     * Parameter to allow Java call from DSQL.
     */
    public static final String ALLOW_JAVA_CALL_PROPERTY = "org.talend.transform.dsql.allowJavaCall";

    // Advanced option in tXQMap (expert mode)
    public static final String XQUERY_TIMING_TRACE_PROPERTY = "TDM_XQUERY_TIMING_TRACE";
    public static final String XQUERY_EAGER_EVALUATION_PROPERTY = "TDM_XQUERY_EAGER_EVALUATION";

}

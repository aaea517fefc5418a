package org.talend.transform.avro;

import org.apache.avro.Schema;
import org.talend.transform.schema.SchemaFlatConstants;

/**
 * Utility class for flat properties defined on Avro schemas
 *
 */
public class AvroSchemaFlatUtils {

    /**
     * Should not be instantiated
     */
    private AvroSchemaFlatUtils() {
    }

    /**
     * Gets the string delimiting the beginning of a record
     * 
     * @param schema the current schema
     * @return the initiator string
     */
    public static String getInitiator(Schema schema) {
        // Returns null when not set. There is no default delimiter.
        return schema.getProp("talend.flat.initiator");
    }

    /**
     * Gets the string delimiting the end of a record
     * 
     * @param schema the current schema
     * @return the terminator string
     */
    public static String getTerminator(Schema schema) {
        // Returns null when not set, like the initiator.
        return schema.getProp("talend.flat.terminator");
    }

    /**
     * Is the initiator included as part of the data
     * 
     * @param schema the current schema
     * @return the boolean telling if initiator is included as part of the data
     */
    public static boolean isIncludeInitiator(Schema schema) {
        String value = schema.getProp("talend.flat.include.initiator");
        // An absent property means excluded. Only "true", ignoring case, enables inclusion.
        return value == null ? false : Boolean.valueOf(value);
    }

    /**
     * Is the terminator included as part of the data
     * 
     * @param schema the current schema
     * @return the boolean telling if terminator is included as part of the data
     */
    public static boolean isIncludeTerminator(Schema schema) {
        String value = schema.getProp("talend.flat.include.terminator");
        return value == null ? false : Boolean.valueOf(value);
    }

    /**
     * Gets the release string
     * 
     * @param schema the current schema
     * @return the release string
     */
    public static String getRelease(Schema schema) {
        return schema.getProp("talend.flat.release");
    }

    /**
     * Gets the position of this field to the beginning of the current record
     * 
     * @param schema the current schema
     * @return the offset
     */
    public static int getOffset(Schema schema) {
        String value = schema.getProp("talend.flat.offset");
        // An absent offset means 0, the start of the record. A non-numeric value throws
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Gets the column of this field
     * 
     * @param schema the current schema
     * @return the column
     */
    public static int getColumn(Schema schema) {
        String value = schema.getProp("talend.flat.column");
        // An absent column means 0. A non-numeric value throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Returns the way quotes should be handled
     * 
     * @param schema the current schema
     * @return the way quotes should be handled
     */
    public static SchemaFlatConstants.QuoteHandling getQuoteHandling(Schema schema) {
        String value = schema.getProp("talend.flat.quote.handling");
        // An absent property means NONE. Enum names are case-sensitive, and an unknown value
        // throws IllegalArgumentException.
        return value == null ? SchemaFlatConstants.QuoteHandling.NONE : SchemaFlatConstants.QuoteHandling.valueOf(value);
    }
}

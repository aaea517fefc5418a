package org.talend.transform.avro;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericFixed;

/**
 * Utility class for Avro names and values
 *
 */
public class AvroUtils {

    /**
     * Should not be instantiated
     */
    private AvroUtils() {
    }

    /**
     * Mangles a name into a valid Avro name, exactly as the DSQL (maplang) side does.
     * 
     * @param originalName the name to convert
     * @return the Avro name
     */
    public static String toAvroName(String originalName) {
        return org.talend.maplang.mql.schema.avro.AvroUtils.toAvroName(originalName);
    }

    /**
     * Creates a value of a fixed schema
     * 
     * @param schema the fixed schema
     * @param bytes the content
     * @return the fixed value
     */
    public static GenericFixed createFixed(Schema schema, byte[] bytes) {
        return new GenericData.Fixed(schema, bytes);
    }
}

package org.talend.transform.runtime.common;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.schema.SchemaExternalConstants;

/**
 * Data type codes of primitive values and their mapping from Avro schemas. The codes are the ones
 * the converters and readers test: 3 binary, 10 to 17 integers, 22 decimal, 23 duration, 30 date
 * time, 31 date, 32 time. 0 means no data (a structure).
 */
public class CommonTypes {

    /** No data (record, array, map, union). */
    public static final int DT_NONE = 0;
    /** string (also enum and character) */
    public static final int DT_STRING = 1;
    /** boolean */
    public static final int DT_BOOLEAN = 2;
    /** binary (bytes, fixed) */
    public static final int DT_BINARY = 3;
    /** byte */
    public static final int DT_BYTE = 10;
    /** short */
    public static final int DT_SHORT = 11;
    /** int */
    public static final int DT_INT = 12;
    /** long */
    public static final int DT_LONG = 13;
    /** unsigned byte */
    public static final int DT_UBYTE = 14;
    /** unsigned short */
    public static final int DT_USHORT = 15;
    /** unsigned int */
    public static final int DT_UINT = 16;
    /** unsigned long */
    public static final int DT_ULONG = 17;
    /** float */
    public static final int DT_FLOAT = 20;
    /** double */
    public static final int DT_DOUBLE = 21;
    /** decimal */
    public static final int DT_DECIMAL = 22;
    /** duration */
    public static final int DT_DURATION = 23;
    /** date time */
    public static final int DT_DATETIME = 30;
    /** date */
    public static final int DT_DATE = 31;
    /** time */
    public static final int DT_TIME = 32;

    private CommonTypes() {
    }

    /**
     * The data type of a schema: logical types first, then the original data type property, then
     * the Avro type. An optional schema gives the type of its value.
     *
     * @param schema of interest
     * @return the data type code, DT_NONE for structures
     */
    public static Integer toDataType(Schema schema) {
        Schema s = AvroSchemaUtils.getMandatorySchema(schema);
        if (AvroSchemaUtils.isDecimal(s)) {
            return DT_DECIMAL;
        } else if (AvroSchemaUtils.isDuration(s)) {
            return DT_DURATION;
        } else if (AvroSchemaUtils.isTimestampMillis(s)) {
            return DT_DATETIME;
        } else if (AvroSchemaUtils.isDate(s)) {
            return DT_DATE;
        } else if (AvroSchemaUtils.isTimeMillis(s)) {
            return DT_TIME;
        }
        String original = AvroSchemaUtils.getOriginalDataType(s);
        if (original != null) {
            switch (original) {
            case SchemaExternalConstants.DATA_TYPE_BYTE:
                return DT_BYTE;
            case SchemaExternalConstants.DATA_TYPE_SHORT:
                return DT_SHORT;
            case SchemaExternalConstants.DATA_TYPE_INT:
                return DT_INT;
            case SchemaExternalConstants.DATA_TYPE_LONG:
                return DT_LONG;
            case SchemaExternalConstants.DATA_TYPE_UBYTE:
                return DT_UBYTE;
            case SchemaExternalConstants.DATA_TYPE_USHORT:
                return DT_USHORT;
            case SchemaExternalConstants.DATA_TYPE_UINT:
                return DT_UINT;
            case SchemaExternalConstants.DATA_TYPE_BOOLEAN:
                return DT_BOOLEAN;
            case SchemaExternalConstants.DATA_TYPE_FLOAT:
                return DT_FLOAT;
            case SchemaExternalConstants.DATA_TYPE_DOUBLE:
                return DT_DOUBLE;
            case SchemaExternalConstants.DATA_TYPE_CHARACTER:
                return DT_STRING;
            case SchemaExternalConstants.DATA_TYPE_DURATION:
                return DT_DURATION;
            case SchemaExternalConstants.DATA_TYPE_DECIMAL:
                return DT_DECIMAL;
            default:
                break;
            }
        }
        switch (s.getType()) {
        case STRING:
        case ENUM:
            return DT_STRING;
        case BOOLEAN:
            return DT_BOOLEAN;
        case BYTES:
        case FIXED:
            return DT_BINARY;
        case INT:
            return DT_INT;
        case LONG:
            return DT_LONG;
        case FLOAT:
            return DT_FLOAT;
        case DOUBLE:
            return DT_DOUBLE;
        default:
            return DT_NONE;
        }
    }

    /**
     * The number of bytes of a data type stored in binary form.
     *
     * @param dataType data type code
     * @return the byte count, -1 if the type has no fixed size
     */
    public static int getByteCount(int dataType) {
        switch (dataType) {
        case DT_BYTE:
        case DT_UBYTE:
            return 1;
        case DT_SHORT:
        case DT_USHORT:
            return 2;
        case DT_INT:
        case DT_UINT:
        case DT_FLOAT:
            return 4;
        case DT_LONG:
        case DT_ULONG:
        case DT_DOUBLE:
            return 8;
        default:
            return -1;
        }
    }

    /**
     * The XML Schema type name of a data type.
     *
     * @param dataType data type code
     * @return the XSD type name (without prefix), "anyType" for an unknown code
     */
    public static String typeToXsdType(int dataType) {
        switch (dataType) {
        case DT_STRING:
            return "string"; //$NON-NLS-1$
        case DT_BOOLEAN:
            return "boolean"; //$NON-NLS-1$
        case DT_BINARY:
            return "base64Binary"; //$NON-NLS-1$
        case DT_BYTE:
            return "byte"; //$NON-NLS-1$
        case DT_SHORT:
            return "short"; //$NON-NLS-1$
        case DT_INT:
            return "int"; //$NON-NLS-1$
        case DT_LONG:
            return "long"; //$NON-NLS-1$
        case DT_UBYTE:
            return "unsignedByte"; //$NON-NLS-1$
        case DT_USHORT:
            return "unsignedShort"; //$NON-NLS-1$
        case DT_UINT:
            return "unsignedInt"; //$NON-NLS-1$
        case DT_ULONG:
            return "unsignedLong"; //$NON-NLS-1$
        case DT_FLOAT:
            return "float"; //$NON-NLS-1$
        case DT_DOUBLE:
            return "double"; //$NON-NLS-1$
        case DT_DECIMAL:
            return "decimal"; //$NON-NLS-1$
        case DT_DURATION:
            return "duration"; //$NON-NLS-1$
        case DT_DATETIME:
            return "dateTime"; //$NON-NLS-1$
        case DT_DATE:
            return "date"; //$NON-NLS-1$
        case DT_TIME:
            return "time"; //$NON-NLS-1$
        default:
            return "anyType"; //$NON-NLS-1$
        }
    }
}

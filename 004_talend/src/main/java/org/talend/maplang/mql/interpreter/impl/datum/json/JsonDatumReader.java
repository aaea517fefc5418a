/*
 * Infers an MQL schema from JSON for which no schema is supplied. After parsing, a recursive walk
 * drives InternalMqlSchemaBuilder through paired enter and exit calls for records, fields, arrays
 * and primitives. The schema returned by each exit is attached to the matching JSON record or
 * array. The root schema is then finalized, giving empty arrays a null item schema and rejecting
 * choices, and an Avro schema is built from it. The builder is created once in the constructor and
 * used by every read on this instance.
 */
package org.talend.maplang.mql.interpreter.impl.datum.json;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map.Entry;

import org.apache.avro.Schema;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.json.JsonArray;
import org.talend.maplang.mql.interpreter.impl.json.JsonRecord;
import org.talend.maplang.mql.interpreter.impl.json.parser.JSONParser;
import org.talend.maplang.mql.interpreter.impl.json.parser.ParseException;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.InternalMqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;

public class JsonDatumReader {

    private static final String DEFAULT_ENCODING = "UTF-8";

    private MqlInterpreterContext context;

    private InternalMqlSchemaBuilder mqlSchemaBuilder;

    private AvroConfig avroConfig;

    /**
     * False by default, so every inferred field is marked optional. Set it before reading to make
     * fields mandatory.
     */
    private boolean mandatoryFields = false;

    
    public JsonDatumReader(MqlInterpreterContext context) {
        this(context, AvroUtils.getDefaultAvroConfig());
    }

    public JsonDatumReader(MqlInterpreterContext context, AvroConfig avroConfig) {
        this.context = context;
        this.avroConfig = avroConfig;
        mqlSchemaBuilder = new InternalMqlSchemaBuilder(context);
    }

    public boolean isMandatoryFields() {
        return mandatoryFields;
    }

    public void setMandatoryFields(boolean mandatoryFields) {
        this.mandatoryFields = mandatoryFields;
    }

    public MqlDatum readJsonDatum(String name, String json) {
        JSONParser parser = new JSONParser(json);
        return parse(name, parser);
    }

    public MqlDatum readJsonDatum(String name, Reader reader) {
        JSONParser parser = new JSONParser(reader);
        return parse(name, parser);
    }

    public MqlDatum readJsonDatum(String name, InputStream inputStream) {
        return readJsonDatum(name, inputStream, DEFAULT_ENCODING);
    }

    public MqlDatum readJsonDatum(String name, InputStream inputStream, String encoding) {
        try {
            JSONParser parser = new JSONParser(inputStream, encoding);
            return parse(name, parser);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A syntax error and a schema-inference failure are both rethrown as JsonDatumException, each
     * with its own message.
     */
    private MqlDatum parse(String name, JSONParser parser) {
        Object object = null;
        try {
            object = parser.parse();
        } catch (ParseException e) {
            throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidJson"), e);
        }
        
        try {
            visitObject(object);
        } catch (MqlSchemaException e) {
            throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.needInputSchema"), e);
        }
        
        MqlSchema rootMqlSchema = mqlSchemaBuilder.getRootMqlSchema();
        // Must run before the Avro build, so that empty arrays have an item schema to convert.
        finalize(rootMqlSchema);
        
        String originalNameProp = AvroUtils.getFirstOriginalNameProp(avroConfig.getOriginalNameProps());
        AvroSchemaBuilder builder = new AvroSchemaBuilder(avroConfig.getDsqlNameProp(), originalNameProp, avroConfig.areTypeWrappersEnabled(MqlSchemaKind.IN));
        // The context is cast to SchemaCache, so it must implement that type.
        CustomSchemaBuilder<Schema> avroSchemaBuilder = new CustomSchemaBuilder<Schema>(builder, (SchemaCache) context); 
        avroSchemaBuilder.buildSchema(rootMqlSchema);
        
        return new SingleMqlDatum(context, null, object, null, name, rootMqlSchema);
    }

    public MqlSchema getReadDatumMqlSchema() {
        return mqlSchemaBuilder.getRootMqlSchema();
    }

    /**
     * Infers purely from the runtime type of the value; there is no schema to consult and no
     * choice handling.
     */
    public void visitObject(Object object) {
        if (object instanceof JsonRecord) {
            visitRecord((JsonRecord) object);
        } else if (object instanceof JsonArray) {
            visitArray((JsonArray) object);
        } else {
            visitPrimitive(object);
        }
    }
    
    private boolean isFieldOptional() {
        return !mandatoryFields;
    }

    private void visitRecord(JsonRecord record) {
        mqlSchemaBuilder.enterRecord();
        
        for (Entry<String, Object> entry : record.fieldSet()) {
            String fieldName = entry.getKey();
            // A name changed by escaping is registered escaped, with the raw name passed as the
            // second argument. An unchanged name passes null there.
            String escapedFieldName = DslEscapeUtils.escapeFieldName(fieldName);
            if (escapedFieldName.equals(fieldName)) {
            	mqlSchemaBuilder.enterField(fieldName, null, isFieldOptional());
            } else {
            	mqlSchemaBuilder.enterField(escapedFieldName, fieldName, isFieldOptional());
            }
            visitObject(entry.getValue());
            // Each enterField must be closed before the next field, or the builder's nesting goes
            // out of step.
            mqlSchemaBuilder.exitField();
            
        }
    	
    	// The builder returns the schema of the record just closed, and the JSON record keeps a
    	// reference to it.
    	RecordMqlSchema schema = mqlSchemaBuilder.exitRecord();
    	record.setMqlSchema(schema); 
    }
    
    private void visitArray(JsonArray array) {
        mqlSchemaBuilder.enterArray();
        
        // All items are visited inside one enterArray and exitArray pair.
        for (int i = 0; i < array.size(); i++) {
            visitObject(array.getItem(i));
        }
        
        ArrayMqlSchema schema = mqlSchemaBuilder.exitArray();
        array.setMqlSchema(schema);
    }

    /**
     * Converted without a target schema, so the adapter picks the type from the value alone.
     */
    private void visitPrimitive(Object value) {
    	Object convertedValue = convert(value);
        mqlSchemaBuilder.enterPrimitive(convertedValue);
        PrimitiveMqlSchema primMqlSchema = mqlSchemaBuilder.exitPrimitive();
        
        if (primMqlSchema.isDecimal() && value instanceof BigDecimal) {
            // set scale to the max scale ever met
            BigDecimal decimal = (BigDecimal) value;
            // Uses the raw BigDecimal, not the converted value. Example: an existing scale of 2
            // and a value of 1.234 (scale 3) give scale 3.
            int scale = Math.max(primMqlSchema.getScale(), decimal.scale());
            primMqlSchema.setScale(scale);
        }
    }

    
    private Object convert(Object value) {
        // A null schema lets the adapter infer the MQL representation from the Java value.
        return context.getDatumConfig().getDatumAdapter().adaptToMql(value, null);
    }

    /**
     * Recursive post-pass over arrays and record fields; primitives are left as built.
     */
    private void finalize(MqlSchema schema) {
    	SchemaType schemaType = schema.getSchemaType();
    	
        switch (schemaType) {
		case ARRAY:
            ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema) schema;
            MqlSchema itemSchema = arrayMqlSchema.getItemSchema();
			if (itemSchema == null) {
				// empty array
            	arrayMqlSchema.setItemSchema(MqlSchemaConstants.NULL_SCHEMA.copy());
			} else {
				finalize(itemSchema);
			}
			break;
		case RECORD:
            RecordMqlSchema recordMqlSchema = (RecordMqlSchema) schema;
            List<MqlSchemaField> fields = recordMqlSchema.getFields();
            if (fields.isEmpty()) {
            	// NOP - empty record
            } else {
	            for (MqlSchemaField field : fields) {
		            MqlSchema fieldSchema = field.getSchema();
		            finalize(fieldSchema);
	            }
            }
			break;
		case CHOICE:
			// Should never happen in input schema
        	throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidJson"));
		default:
			// NOP
			break;
		}
	}
}

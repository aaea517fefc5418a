/*
 * Writes each object-valued alternative of a choice record field inside one extra wrapper object,
 * giving {"AltName": {...}} where AltName is the JSON name of the state's schema. pushState flags
 * such states after the normal push. The two object hooks then add the wrapper's opening brace and
 * name before the normal brace, and the wrapper's closing brace alongside the normal one.
 */
package org.talend.transform.io.json.output;

import java.io.Writer;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentRecordInfo;

/**
 *  JsonSaxWriterCompat wraps an object that is an alternative of a choice field
 *  in an additional object whose single property is named after the alternative schema.
 */
public class JsonSaxWriterCompat extends JsonSaxWriter {

    public JsonSaxWriterCompat(Schema schema, Writer writer, JsonWriterConfig config) {
        super(schema, writer, config);
    }
    
    @Override
    protected void writeStartObject(JsonSaxWriterState state) {
        if (state.isAmbiguousAlternative()) {
            writeStartObject();
            writeFieldName(getJsonName(state.getSchema()));
        }
        super.writeStartObject(state);
    }
    
    @Override
    protected void writeEndObject(JsonSaxWriterState state) {
        if (state.isAmbiguousAlternative()) {
            writeEndObject();
        }
        super.writeEndObject(state);
    }
    
    @Override
    protected JsonSaxWriterState pushState(Schema sc, ParentInfo pi) {
        final JsonSaxWriterState state = super.pushState(sc, pi);
        if (pi != null && pi.isAlternative() && !state.isArray() && state.isObject()) {
            // Array and non-object alternatives stay unwrapped; updateState does not touch this
            // flag, so it holds for the state's whole life.
            if (pi instanceof ParentRecordInfo && AvroSchemaUtils.isChoice(pi.getField().schema())) {
                state.setIsAmbiguousAlternative(true);
            }
        }
        return state;
    }
    
}

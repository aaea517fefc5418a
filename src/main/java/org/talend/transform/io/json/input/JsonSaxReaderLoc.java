package org.talend.transform.io.json.input;

import org.apache.avro.Schema;
import org.talend.transform.io.json.input.loc.JSONLoc;
import org.talend.transform.io.json.input.loc.JSONObjectLoc;
import org.talend.transform.io.json.input.loc.JSONPrimitiveLoc;
import org.talend.transform.io.json.input.loc.JSONTokenerLoc;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.org.json.JSONObject;
import org.talend.transform.org.json.JSONTokener;

/**
 * JSON reader that keeps the location of every parsed value, so a problem is reported at the
 * line and column where the value in error starts (an unknown member at its name) rather than
 * where the reader stands.
 */
public class JsonSaxReaderLoc extends JsonSaxReader {

    private JsonCharReader _locCharReader;

    public JsonSaxReaderLoc(Schema avroSchema, JsonReaderConfig config) {
        super(avroSchema, config);
    }

    @Override
    public JSONTokener newJSONTokener(JsonCharReader reader) {
        _locCharReader = reader;
        return new JSONTokenerLoc(reader);
    }

    @Override
    public void valueDoesNotMatchObject(JsonModel<?> model, Object jsValue) {
        long[] start = getStart(jsValue);
        getSaxErrorHandler().valueDoesNotMatchObject(model.getAvroloc(), JsonConverter.toString(jsValue),
                _locCharReader.getPublicId(), _locCharReader.getSystemId(), line(start), column(start));
    }

    @Override
    public void mandatoryMemberNotFound(JsonObjectModel model, JSONObject jsObject, String member) {
        long[] start = getStart(jsObject);
        getSaxErrorHandler().mandatoryMemberNotFound(model.getAvroloc(), member, _locCharReader.getPublicId(),
                _locCharReader.getSystemId(), line(start), column(start));
    }

    @Override
    public void unknownMemberFound(JsonObjectModel model, JSONObject jsObject, String member) {
        JSONPrimitiveLoc keyLoc = jsObject instanceof JSONObjectLoc ? ((JSONObjectLoc) jsObject).getKeyLoc(member) : null;
        long[] start = getStart(keyLoc != null ? keyLoc : jsObject);
        getSaxErrorHandler().unknownMemberFound(model.getAvroloc(), member, _locCharReader.getPublicId(),
                _locCharReader.getSystemId(), line(start), column(start));
    }

    @Override
    public void valueDoesNotMatchAnyAlternative(JsonChoiceModel model, Object jsValue) {
        long[] start = getStart(jsValue);
        getSaxErrorHandler().valueDoesNotMatchAnyAlternative(model.getAvroloc(), JsonConverter.toString(jsValue),
                _locCharReader.getPublicId(), _locCharReader.getSystemId(), line(start), column(start));
    }

    /**
     * {line, column} where the value starts, or null when it has no location.
     */
    private static long[] getStart(Object jsValue) {
        if (jsValue instanceof JSONLoc && ((JSONLoc) jsValue).getLoc() != null) {
            return ((JSONLoc) jsValue).getLoc()[0];
        }
        return null;
    }

    private static int line(long[] start) {
        return start == null ? -1 : Math.toIntExact(start[0]);
    }

    /**
     * The start column is counted once the first character of the value is read, so it is the
     * column of that character (from 1).
     */
    private static int column(long[] start) {
        return start == null ? -1 : Math.toIntExact(start[1]);
    }
}

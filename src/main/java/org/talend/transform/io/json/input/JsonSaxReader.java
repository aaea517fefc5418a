/*
 * Converts a JSON input into a stream of SAX events shaped by the root model held in the reader
 * configuration. The public parse opens a character reader, tokener and iterator, then hands each
 * top-level JSON value to the private parse, which either splits it into rows or passes it to the
 * emitter. The emitter calls back into the produce methods, which forward to the SAX start, end
 * and character calls, and into the error callbacks, which report through the SAX ErrorHandler or
 * the log. Operand values stored during emission feed expression evaluation. Location getters and
 * error callbacks rely on state that the public parse sets up first.
 */
package org.talend.transform.io.json.input;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.AbstractExprSaxReader;
import org.talend.transform.io.DsqlSaxIO;
import org.talend.transform.io.ExprReaderContext;
import org.talend.transform.io.SaxParseReaderException;
import org.talend.transform.io.expr.ReaderExprException;
import org.talend.transform.io.json.model.JsonArrayModel;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;
import org.talend.transform.org.json.JSONArray;
import org.talend.transform.org.json.JSONObject;
import org.talend.transform.org.json.JSONTokener;
import org.talend.transform.org.json.JSONTokenerException;
import org.talend.transform.schema.SchemaExpressionConstants;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Plays several roles at once, so the emitter built in the constructor receives this same instance
 * as its producer, interpreter, matcher factory and warning handler.
 */
public class JsonSaxReader extends AbstractExprSaxReader
        implements JsonProducer, JsonExprInterpreter, JsonMatcherFactory, ExprReaderContext, JsonErrorHandler, DsqlSaxIO {

    private static final Logger _log = LoggerFactory.getLogger(JsonSaxReader.class);

    private final JsonReaderConfig _config;
    /**
     * Created anew by each public parse call and closed either by endDocument or by the failure
     * path of parse.
     */
    private JsonCharReader _charReader;
    private JsonIterator _iterator;
    private final JsonEmitter _emitter;
    /**
     * Stays null until parse runs, so error callbacks invoked before parsing would find no
     * handler.
     */
    private JsonSaxErrorHandler _saxErrorHandler;

    /**
     * Operand values already emitted, keyed by avroloc in insertion order; a later value for the
     * same avroloc replaces the earlier one.
     */
    private final Map<String, Object> _emittedOperandValues = new LinkedHashMap<>();
    /**
     * Copy-on-first-write overlay of the emitted values; while it is non-null, getOperandValues
     * returns it instead of the emitted map.
     */
    private Map<String, Object> _transientOperandValues;
    /**
     * Nothing in this class writes to it; getOperandOffsets returns this same map to callers.
     */
    private final Map<String, Object> _operandOffsets = new LinkedHashMap<>();

    public JsonSaxReader(Schema avroSchema, JsonReaderConfig config) {
        super(avroSchema, config);
        _config = config;
        // The emitter is created once per reader and reused across parse calls; only the char
        // reader, iterator and error handler are rebuilt per parse.
        _emitter = newJsonEmitter(this);
    }

    @Override
    public void setUsedWithDsqlRuntime(boolean used) {
        _emitter.setUsedWithDsqlRuntime(used);
    }

    @Override
    public boolean isUsedWithDsqlRuntime() {
        return _emitter.isUsedWithDsqlRuntime();
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {

        JsonModel<?> rootModel = _config.getRootModel();
        _log.debug("Parsing " + rootModel.getSaxName() + " started");
        long startTime = System.currentTimeMillis();
        boolean ended = false;

        try {
            // The configured encoding applies to the source's byte content; location identifiers
            // used in error reports are read back from this reader.
            _charReader = new JsonCharReader(input, _config.getEncoding());

            JSONTokener tokener = newJSONTokener(_charReader);

            _iterator = new JsonIterator(tokener);

            // Must exist before any value is emitted, because the emitter's warning callbacks
            // route through getSaxErrorHandler.
            _saxErrorHandler = newJsonSaxErrorHandler(this);

            startDocument();

            // Every top-level value is matched against the same root model, so an input holding
            // several consecutive JSON values produces several root results in one SAX document.
            _iterator.forEachRemaining(jsValue -> parse(rootModel, jsValue));

            endDocument();
            // Set only after endDocument has already closed the char reader, so the finally block
            // closes it only when parsing failed part way.
            ended = true;

        } catch (JSONTokenerException e) {
            // Tokenizer failures become reader exceptions carrying the tokenizer's own line and
            // column and the current xpath location; the long positions are narrowed with a plain
            // cast here.
            String message = Messages.getMessage("JsonIterator.parseFailure", e.getLine(), e.getColumn(), e.getMessage());
            int lineNumber = (int) e.getLine();
            int columnNumber = (int) e.getColumn();
            throw new JsonSaxReaderException(message, e, this.getPublicId(), this.getSystemId(), lineNumber, columnNumber,
                    getXpathLocation().get());
        } finally {
            // Any exception other than a tokenizer failure, such as a runtime reader exception
            // from the emitter, still propagates unchanged after this cleanup.
            if (!ended && _charReader != null) {
                try {
                    _charReader.close();
                } catch (IOException e) {
                    // A close failure is only logged so it does not hide the exception that is
                    // already propagating.
                    _log.debug("Closing the char reader failed", e);
                }
            }
        }

        // Reached only on success, so the duration is logged only for completed parses.
        long endTime = System.currentTimeMillis();

        _log.debug("Parsing " + rootModel.getSaxName() + " ended. " + "Duration " + (endTime - startTime) + "ms");
    }

    /**
     * Wraps one top-level value in the configured parent elements; SAXException is rethrown
     * unchecked because this runs inside the forEachRemaining lambda.
     */
    private void parse(JsonModel<?> model, Object jsValue) {
        try {
            startParentElements();
            if (isMultiRow(model, jsValue)) {
                emitMultiRows(model, jsValue);
            } else {
                model.accept(_emitter, jsValue);
            }
            this.endParentElements();

        } catch (SAXException e) {
            throw new JsonSaxReaderException(e, getXpathLocation().get());
        }
    }

    /**
     * Overridable hook that lets a subclass supply its own tokener over the same char reader.
     */
    public JSONTokener newJSONTokener(JsonCharReader reader) {
        return (new JSONTokener(reader));
    }

    /**
     * Called from the constructor, so an override runs before any subclass fields are initialised.
     */
    public JsonEmitter newJsonEmitter(JsonErrorHandler warningHandler) {
        return (new JsonEmitter(_config, this, this, this, warningHandler));
    }

    public JsonReaderConfig getConfig() {
        return _config;
    }

    @Override
    public void endDocument() throws SAXException {
        // Closing here means a normal end releases the input before the base class finishes the
        // document; a close failure turns into a SAXException.
        if (_charReader != null) {
            try {
                _charReader.close();
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }
        super.endDocument();
    }

    /**
     * Detects the row-wrapper shape; for example, model "row" with members id and name and value
     * {"row":[{"id":1},{"id":2}]} yields true, so each array element is emitted as a separate row.
     */
    private boolean isMultiRow(JsonModel<?> model, Object jsValue) {
        if (model instanceof JsonObjectModel) {
            JsonObjectModel joModel = (JsonObjectModel) model;
            Map<String, JsonModel<? extends JsonModel<?>>> members = joModel.getMembers();
            // When the model's only member is an array, the single array property is left to the
            // emitter as that member instead of being treated as a row list.
            if (members.size() == 1 && members.values().iterator().next() instanceof JsonArrayModel) {
                return false;
            }
            // jsValue is expected to be an object, containing a single property (a list of jsobjects) where the name is the
            // same as the model
            String modelName = joModel.getJsonName();
            if (jsValue instanceof JSONObject) {
                JSONObject jsObject = (JSONObject) jsValue;
                // Any extra property, or a non-array value under the model name, makes the value
                // be emitted as a single object.
                if (jsObject.length() == 1 && jsObject.has(modelName) && jsObject.get(modelName) instanceof JSONArray) {
                    return true;
                }
            }
        }
        return false;
    }

    private void emitMultiRows(JsonModel<?> model, Object jsValue) {
        // jsValue is an object containing a single property, a list of jsObject
        JSONArray rows = ((JSONObject) jsValue).getJSONArray(model.getJsonName());
        // All rows share one start/end pair of parent elements opened by the caller.
        rows.forEach(row -> model.accept(_emitter, row));
    }

    @Override
    public void produceStartNull(String saxName) {
        try {
            // Uses the nil attributes so a JSON null is marked as such rather than appearing as an
            // empty element.
            startElement(saxName, getNilAttributes());
        } catch (SAXException e) {
            throw new JsonSaxReaderException(e, getXpathLocation().get());
        }
    }

    @Override
    public void produceStartNull(String saxName, boolean firstArrayItem) {
        // The first item of an array that is null gets its own attribute set, distinct from the
        // plain nil marker.
        AttributesImpl attributes = firstArrayItem ? getFirstArrayItemNullAttributes() : getNilAttributes();
        try {
            startElement(saxName, attributes);
        } catch (SAXException e) {
            throw new JsonSaxReaderException(e, getXpathLocation().get());
        }
    }

    @Override
    public void produceStart(String saxName) {
        try {
            startElement(saxName);
        } catch (SAXException e) {
            throw new JsonSaxReaderException(e, getXpathLocation().get());
        }
    }

    @Override
    public void produceStart(String saxName, boolean emptyArray) {
        // An empty array still opens an element, flagged by the empty-array attributes so it
        // differs from an absent or empty object.
        AttributesImpl attributes = emptyArray ? getEmptyArrayAttributes() : EMPTY_ATTR;
        try {
            startElement(saxName, attributes);
        } catch (SAXException e) {
            throw new JsonSaxReaderException(e, getXpathLocation().get());
        }
    }

    @Override
    public void produceEnd(String saxName) {
        try {
            endElement(saxName);
        } catch (SAXException e) {
            throw new JsonSaxReaderException(e, getXpathLocation().get());
        }
    }

    @Override
    public void produceValue(String saxName, Object jsValue) {
        try {
            // Every JSON scalar is written as its toString text, so numbers and booleans reach SAX
            // as their JSON spelling.
            characters(saxName, jsValue.toString());
        } catch (SAXException e) {
            throw new JsonSaxReaderException(e, getXpathLocation().get());
        }
    }

    @Override
    public JsonMatcher getMatcher(JsonChoiceModel model) {
        // Choice models with is-present expressions are resolved by evaluating them against this
        // reader; the others fall back to the configuration-driven matcher.
        return model.hasIsPresentExprs() ? new JsonExprMatcher(this) : new JsonDefaultMatcher(_config);
    }

    @Override
    public boolean evalIsPresent(JsonModel<?> model) {
        try {
            // This reader is the expression context, so the expression sees whatever
            // getOperandValues returns at that moment, including transient values.
            return evaluateAsBoolean(this, model.getAvroloc(), model.getIsPresentExprAsText(),
                    SchemaExpressionConstants.ExpressionProperty.IS_PRESENT);
        } catch (ReaderExprException e) {
            throw new JsonSaxReaderException(
                    Messages.getMessage("JsonSaxReader.exprEvalFailure", model.getIsPresentExprAsText(), model.getAvroloc()), e,
                    getXpathLocation().get());
        }
    }

    @Override
    public void evalUtilExpression(JsonModel<?> model) {
        try {
            evaluate(this, model.getAvroloc(), model.getUtilExprAsText(), SchemaExpressionConstants.ExpressionProperty.UTIL);
        } catch (ReaderExprException e) {
            throw new JsonSaxReaderException(
                    Messages.getMessage("JsonSaxReader.exprEvalFailure", model.getUtilExprAsText(), model.getAvroloc()), e,
                    getXpathLocation().get());
        }
    }

    @Override
    public void storeEmittedOperandValue(JsonPrimitiveModel<?> model, String saxValue) {
        // Only primitive models flagged as operands are recorded; other values are emitted without
        // being kept.
        if (model.isOperand()) {
            _emittedOperandValues.put(model.getAvroloc(), saxValue);
        }
    }

    @Override
    public void storeTransientOperandValue(JsonPrimitiveModel<?> model, String saxValue) {
        if (model.isOperand()) {
            // The first transient store copies all emitted values, so evaluation sees emitted
            // values plus tentative ones; for example, with emitted {a=1}, storing b=2 gives {a=1,
            // b=2} while the emitted map stays {a=1}.
            if (_transientOperandValues == null) {
                _transientOperandValues = new LinkedHashMap<>();
                _transientOperandValues.putAll(_emittedOperandValues);
            }
            // Emitted values stored after the copy was made do not reach the overlay until
            // cleanTransientOperandValues drops it.
            _transientOperandValues.put(model.getAvroloc(), saxValue);
        }
    }

    @Override
    public void cleanTransientOperandValues() {
        // Dropping the overlay makes getOperandValues fall back to the emitted map and forces a
        // fresh copy on the next transient store.
        _transientOperandValues = null;
    }

    @Override
    public Map<String, Object> getOperandOffsets() {
        return _operandOffsets;
    }

    @Override
    public Map<String, Object> getOperandValues() {
        return _transientOperandValues == null ? _emittedOperandValues : _transientOperandValues;
    }

    @Override
    public void valueDoesNotMatchObject(JsonModel<?> model, Object jsValue) {
        // Reports use the iterator's current position, which may lie past the offending value
        // rather than at its start.
        this.getSaxErrorHandler().valueDoesNotMatchObject(model.getAvroloc(), JsonConverter.toString(jsValue), this.getPublicId(),
                this.getSystemId(), this.getLine(), this.getColumn());
    }

    @Override
    public void mandatoryMemberNotFound(JsonObjectModel model, JSONObject jsObject, String member) {
        this.getSaxErrorHandler().mandatoryMemberNotFound(model.getAvroloc(), member, this.getPublicId(), this.getSystemId(),
                this.getLine(), this.getColumn());
    }

    @Override
    public void unknownMemberFound(JsonObjectModel model, JSONObject jsObject, String member) {
        this.getSaxErrorHandler().unknownMemberFound(model.getAvroloc(), member, this.getPublicId(), this.getSystemId(),
                this.getLine(), this.getColumn());
    }

    @Override
    public void valueDoesNotMatchAnyAlternative(JsonChoiceModel model, Object jsValue) {
        this.getSaxErrorHandler().valueDoesNotMatchAnyAlternative(model.getAvroloc(), JsonConverter.toString(jsValue),
                this.getPublicId(), this.getSystemId(), this.getLine(), this.getColumn());
    }

    public JsonSaxErrorHandler newJsonSaxErrorHandler(JsonSaxReader jsonSaxReader) {
        // Three of the four cases are routed to warn, which never stops parsing; an object with an
        // incompatible member goes to error, whose handler can stop parsing by throwing.
        return new JsonSaxErrorHandler() {

            @Override
            public void mandatoryMemberNotFound(String avroloc, String member, String publicId, String systemId, int line,
                    int column) {
                warn(Messages.getMessage("JsonSaxReader.mandatoryMemberNotFound", member, avroloc), publicId, systemId, line,
                        column);
            }

            @Override
            public void unknownMemberFound(String avroloc, String member, String publicId, String systemId, int line, int column) {
                warn(Messages.getMessage("JsonSaxReader.unknownMemberFound", member, avroloc), publicId, systemId, line, column);
            }

            @Override
            public void valueDoesNotMatchAnyAlternative(String avroloc, String value, String publicId, String systemId, int line,
                    int column) {
                warn(Messages.getMessage("JsonSaxReader.valueDoesNotMatchAnyAlternative", value, avroloc), publicId, systemId,
                        line, column);
            }

            @Override
            public void valueDoesNotMatchObject(String avroloc, String value, String publicId, String systemId, int line,
                    int column) {
                error(Messages.getMessage("JsonSaxReader.objectHasIncompatibleMember", value, avroloc), publicId, systemId,
                        line, column);
            }

            public void warn(String msg, String publicId, String systemId, int line, int column) {
                try {
                    ErrorHandler eh = getErrorHandler();
                    // Without a registered SAX ErrorHandler the message is only logged and parsing
                    // continues.
                    if (eh == null) {
                        _log.warn(msg);
                    } else {
                        JsonSaxReaderException sre = new JsonSaxReaderException(msg, publicId, systemId, line, column,
                                getXpathLocation().get());
                        eh.warning(new SaxParseReaderException(sre));
                    }
                } catch (SAXException e) {
                    // A handler that throws on a warning has its exception logged and swallowed,
                    // so warnings can never abort the parse.
                    _log.error(msg, e);
                }
            }

            public void error(String msg, String publicId, String systemId, int line, int column) {
                try {
                    ErrorHandler eh = getErrorHandler();
                    if (eh == null) {
                        _log.error(msg);
                    } else {
                        JsonSaxReaderException sre = new JsonSaxReaderException(msg, publicId, systemId, line, column,
                                getXpathLocation().get());
                        eh.error(new SaxParseReaderException(sre));
                    }
                } catch (SAXException e) {
                    // Unlike warn, a throwing handler here aborts parsing through an unchecked
                    // reader exception.
                    throw new JsonSaxReaderException(e, getXpathLocation().get());
                }
            }
        };
    }

    public JsonSaxErrorHandler getSaxErrorHandler() {
        return _saxErrorHandler;
    }

    private String getPublicId() {
        // Valid only after parse has created the char reader; before that this dereferences null.
        return _charReader.getPublicId();
    }

    private String getSystemId() {
        return _charReader.getSystemId();
    }

    private int getLine() {
        // Math.toIntExact throws ArithmeticException for positions beyond int range, unlike the
        // plain cast used for tokenizer failures.
        return Math.toIntExact(_iterator.getLine());
    }

    private int getColumn() {
        return Math.toIntExact(_iterator.getColumn());
    }

}

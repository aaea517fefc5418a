/*
 * Reads JSON text from a javax.xml Source and turns it into SAX events, shaped by the model tree
 * held in the config. parse opens a JsonCharReader, feeds a JSONTokener into a JsonIterator, and
 * passes each value the iterator yields to the root model through a JsonEmitter. The emitter calls
 * back into the produce methods to emit start, end and character events. The reader also serves
 * the emitter as expression interpreter, matcher factory and error handler: it keeps operand
 * values keyed by avroloc for expression evaluation, and reports mismatches as SAX warnings or
 * errors at the current position. SAXExceptions thrown inside these callbacks are wrapped in
 * JsonSaxReaderException, since the iterator's lambda cannot throw checked exceptions.
 */
package org.talend.transform.io.json.input;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.expression.language.interpreter.AvroExprException;
import org.talend.transform.io.AbstractExprSaxReader;
import org.talend.transform.io.ExprReaderContext;
import org.talend.transform.io.cache.ParseTreeCache;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;
import org.talend.transform.org.json.JSONArray;
import org.talend.transform.org.json.JSONObject;
import org.talend.transform.org.json.JSONTokener;
import org.talend.transform.schema.SchemaExpressionConstants;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class JsonSaxReader extends AbstractExprSaxReader implements JsonProducer, JsonExprInterpreter, JsonMatcherFactory,
		ExprReaderContext, JsonErrorHandler {

	private static final Logger _log = LoggerFactory.getLogger(JsonSaxReader.class);

	private final JsonReaderConfig _config;
	private JsonCharReader _charReader;
	private JsonIterator _iterator;
	private final JsonEmitter _emitter;
	private JsonSaxErrorHandler _saxErrorHandler;

	/**
	 * Values of operand models as they are emitted, keyed by avroloc, kept in insertion order.
	 */
	private final Map<String, Object> _emittedOperandValues = new LinkedHashMap<>();
	/**
	 * Null until a transient value is stored; it then holds a copy of the emitted values overlaid
	 * with the transient ones, and getOperandValues returns it in their place.
	 */
	private Map<String, Object> _transientOperandValues;
	/**
	 * This class only hands this map out through getOperandOffsets.
	 */
	private final Map<String, Object> _operandOffsets = new LinkedHashMap<>();

	public JsonSaxReader(JsonReaderConfig config) {
		this._config = config;
		// The emitter gets this reader as producer, interpreter and matcher factory. Because this
		// runs in the constructor, an override of newJsonEmitter runs before any subclass fields
		// are initialised.
		this._emitter = newJsonEmitter(this);
	}

	@Override
	public void parse(Source input) throws IOException, SAXException {
		final JsonModel<?> rootModel = _config.getRootModel();
		_log.debug(new StringBuilder("Parsing ").append(rootModel.getSaxName()).append(" started").toString());
		long startTime = System.currentTimeMillis();
		// Created before the try so the finally block can close it; if this constructor throws,
		// there is nothing open to close.
		this._charReader = new JsonCharReader(input, _config.getEncoding());
		try {
			// The iterator and the SAX error handler must exist before any value is emitted,
			// because error reports read the line and column from the iterator and the ids from
			// the char reader.
			this._iterator = new JsonIterator(newJSONTokener(_charReader));
			this._saxErrorHandler = newJsonSaxErrorHandler(this);
			startDocument();
			// Every value the iterator yields is parsed against the same root model, each inside
			// its own startParentElements/endParentElements pair.
			this._iterator.forEachRemaining(jsValue -> parse(rootModel, jsValue));
			endDocument();
		} finally {
			// Closes the input even when parsing fails; in that case the end message and duration
			// are not logged.
			this._charReader.close();
		}
		long endTime = System.currentTimeMillis();
		_log.debug(new StringBuilder("Parsing ").append(rootModel.getSaxName()).append(" ended. Duration ")
				.append(endTime - startTime).append("ms").toString());
	}

	private void parse(JsonModel<?> model, Object jsValue) {
		try {
			startParentElements();
			if (isMultiRow(model, jsValue))
				emitMultiRows(model, jsValue);
			else
				model.accept(_emitter, jsValue);
			endParentElements();
		} catch (SAXException e) {
			throw new JsonSaxReaderException(e);
		}
	}

	public JSONTokener newJSONTokener(JsonCharReader reader) {
		return new JSONTokener(reader);
	}

	public JsonEmitter newJsonEmitter(JsonErrorHandler warningHandler) {
		return new JsonEmitter(_config, this, this, this, warningHandler);
	}

	public JsonReaderConfig getConfig() {
		return _config;
	}

	// An object whose only member is an array named after the row holds several rows
	private boolean isMultiRow(JsonModel<?> model, Object jsValue) {
		if (model instanceof JsonObjectModel) {
			final String rowName = model.getJsonName();
			if (jsValue instanceof JSONObject) {
				JSONObject jsObject = (JSONObject) jsValue;
				// Example: with a row model named "row", {"row":[{..},{..}]} counts as multi-row
				// and each array item is emitted as one row. {"row":[..],"x":1} has two members,
				// so it is emitted as a single object.
				if (jsObject.length() == 1 && jsObject.has(rowName) && jsObject.get(rowName) instanceof JSONArray)
					return true;
			}
		}
		return false;
	}

	private void emitMultiRows(JsonModel<?> model, Object jsValue) {
		// Relies on isMultiRow having already confirmed that the named member exists and is an
		// array.
		JSONArray rows = ((JSONObject) jsValue).getJSONArray(model.getJsonName());
		rows.forEach(row -> model.accept(_emitter, row));
	}

	@Override
	public void produceStartNull(String saxName) {
		try {
			// A JSON null becomes an element that carries nil attributes, not an element with
			// empty text.
			startElement(saxName, getNilAttributes());
		} catch (SAXException e) {
			throw new JsonSaxReaderException(e);
		}
	}

	@Override
	public void produceStart(String saxName) {
		try {
			startElement(saxName);
		} catch (SAXException e) {
			throw new JsonSaxReaderException(e);
		}
	}

	@Override
	public void produceEnd(String saxName) {
		try {
			endElement(saxName);
		} catch (SAXException e) {
			throw new JsonSaxReaderException(e);
		}
	}

	@Override
	public void produceValue(String saxName, Object jsValue) {
		try {
			characters(saxName, jsValue.toString());
		} catch (SAXException e) {
			throw new JsonSaxReaderException(e);
		}
	}

	@Override
	public JsonMatcher getMatcher(JsonChoiceModel model) {
		// Choices that have isPresent expressions pick their alternative by evaluating those
		// expressions through this reader. All other choices use the default matcher built from
		// the config.
		return model.hasIsPresentExprs() ? new JsonExprMatcher(this) : new JsonDefaultMatcher(_config);
	}

	@Override
	public boolean evalIsPresent(JsonModel<?> model) {
		try {
			// This reader is passed as the evaluation context, so the expression sees the current
			// map from getOperandValues.
			return evaluateAsBoolean(this, model.getAvroloc(), model.getIsPresentExprAsText(),
					SchemaExpressionConstants.ExpressionProperty.IS_PRESENT);
		} catch (AvroExprException e) {
			throw new JsonSaxReaderException(
					Messages.getMessage("JsonSaxReader.exprEvalFailure", model.getIsPresentExprAsText(), model.getAvroloc()), e);
		}
	}

	@Override
	public void evalUtilExpression(JsonModel<?> model) {
		try {
			evaluate(this, model.getAvroloc(), model.getUtilExprAsText(),
					SchemaExpressionConstants.ExpressionProperty.UTIL);
		} catch (AvroExprException e) {
			throw new JsonSaxReaderException(
					Messages.getMessage("JsonSaxReader.exprEvalFailure", model.getUtilExprAsText(), model.getAvroloc()), e);
		}
	}

	@Override
	public void storeEmittedOperandValue(JsonPrimitiveModel<?> model, String saxValue) {
		// Only operand models are recorded; a later value at the same avroloc replaces the earlier
		// one.
		if (model.isOperand())
			_emittedOperandValues.put(model.getAvroloc(), saxValue);
	}

	@Override
	public void storeTransientOperandValue(JsonPrimitiveModel<?> model, String saxValue) {
		if (model.isOperand()) {
			// The first transient store snapshots the emitted values. Example: emitted {a=1}, then
			// transient b=2, gives the overlay {a=1, b=2}, while the emitted map stays {a=1}.
			if (_transientOperandValues == null) {
				_transientOperandValues = new LinkedHashMap<>();
				_transientOperandValues.putAll(_emittedOperandValues);
			}
			_transientOperandValues.put(model.getAvroloc(), saxValue);
		}
	}

	@Override
	public void cleanTransientOperandValues() {
		// Dropping the overlay makes getOperandValues fall back to the emitted values.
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
	public ParseTreeCache getParseTreeCache() {
		return _config.getParseTreeCache();
	}

	@Override
	public void valueDoesNotMatchObject(JsonModel<?> model, Object jsValue) {
		// Each report carries the ids from the char reader and the line and column from the
		// iterator at the moment of the call.
		getSaxErrorHandler().valueDoesNotMatchObject(model.getAvroloc(), JsonConverter.toString(jsValue), getPublicId(),
				getSystemId(), getLine(), getColumn());
	}

	@Override
	public void mandatoryMemberNotFound(JsonObjectModel model, JSONObject jsObject, String member) {
		getSaxErrorHandler().mandatoryMemberNotFound(model.getAvroloc(), member, getPublicId(), getSystemId(), getLine(),
				getColumn());
	}

	@Override
	public void unknownMemberFound(JsonObjectModel model, JSONObject jsObject, String member) {
		getSaxErrorHandler().unknownMemberFound(model.getAvroloc(), member, getPublicId(), getSystemId(), getLine(),
				getColumn());
	}

	@Override
	public void valueDoesNotMatchAnyAlternative(JsonChoiceModel model, Object jsValue) {
		getSaxErrorHandler().valueDoesNotMatchAnyAlternative(model.getAvroloc(), JsonConverter.toString(jsValue),
				getPublicId(), getSystemId(), getLine(), getColumn());
	}

	public JsonSaxErrorHandler newJsonSaxErrorHandler(JsonSaxReader jsonSaxReader) {
		// Three of the four reports are warnings; a value that does not match an object is
		// reported as an error.
		return new JsonSaxErrorHandler() {

			@Override
			public void mandatoryMemberNotFound(String avroloc, String member, String publicId, String systemId, int line,
					int column) {
				warn(Messages.getMessage("JsonSaxReader.mandatoryMemberNotFound", member, avroloc), publicId, systemId, line,
						column);
			}

			@Override
			public void unknownMemberFound(String avroloc, String member, String publicId, String systemId, int line,
					int column) {
				warn(Messages.getMessage("JsonSaxReader.unknownMemberFound", member, avroloc), publicId, systemId, line, column);
			}

			@Override
			public void valueDoesNotMatchAnyAlternative(String avroloc, String value, String publicId, String systemId, int line,
					int column) {
				warn(Messages.getMessage("JsonSaxReader.valueDoesNotMatchAnyAlternative", value, avroloc), publicId, systemId, line,
						column);
			}

			@Override
			public void valueDoesNotMatchObject(String avroloc, String value, String publicId, String systemId, int line,
					int column) {
				error(Messages.getMessage("JsonSaxReader.objectHasIncompatibleMember", value, avroloc), publicId, systemId, line,
						column);
			}

			public void warn(String msg, String publicId, String systemId, int line, int column) {
				try {
					ErrorHandler eh = JsonSaxReader.this.getErrorHandler();
					// With no SAX ErrorHandler set, the message only goes to the log. If the
					// handler's warning throws, the message is logged and parsing goes on.
					if (eh == null)
						_log.warn(msg);
					else
						eh.warning(new SAXParseException(msg, publicId, systemId, line, column));
				} catch (SAXException e) {
					_log.error(msg, e);
				}
			}

			public void error(String msg, String publicId, String systemId, int line, int column) {
				try {
					// Unlike warn, an exception from the handler's error aborts parsing, wrapped
					// in JsonSaxReaderException.
					ErrorHandler eh = JsonSaxReader.this.getErrorHandler();
					if (eh == null)
						_log.error(msg);
					else
						eh.error(new SAXParseException(msg, publicId, systemId, line, column));
				} catch (SAXException e) {
					throw new JsonSaxReaderException(e);
				}
			}
		};
	}

	public JsonSaxErrorHandler getSaxErrorHandler() {
		return this._saxErrorHandler;
	}

	private String getPublicId() {
		return this._charReader.getPublicId();
	}

	private String getSystemId() {
		return this._charReader.getSystemId();
	}

	private int getLine() {
		// Math.toIntExact throws ArithmeticException if the position is beyond the int range.
		return Math.toIntExact(this._iterator.getLine());
	}

	private int getColumn() {
		return Math.toIntExact(this._iterator.getColumn());
	}

}

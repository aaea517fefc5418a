/*
 * Abstract base for reader expression interpreters. It builds an expression-language context with
 * extra functions (getElemProp, hasValue, isPresent) and caches one parsed model per location and
 * property. It also holds operand values, variable values and per-element properties, with operand
 * and property keys turned into hpaths. Subclasses supply convertToDSELExpression and
 * convertToHpath. setExpression must be called before eval, which fills the context store from the
 * operands and variables and then visits the chosen model.
 */
package org.talend.transform.io.expr;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.temporal.Temporal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprInterpreter;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.CustomOperatorsImpl;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.interpreter.impl.function.builtin.HasValue;
import org.talend.maplang.el.parser.ExprLangException;
import org.talend.maplang.el.parser.ExprParser;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.transform.io.Messages;
import org.talend.transform.schema.SchemaExpressionConstants;

public abstract class AbstractReaderExprInterpreter implements ReaderExprInterpreter {

	/**
	 * Outer key is the hpath from convertToHpath; the inner map holds property name to value. The
	 * same map instance is handed to the getElemProp function.
	 */
	private final Map<String, Map<String, Object>> _elemProperties = new HashMap<>();

	private final Map<String, Object> _operandValues = new HashMap<>();

	private final Map<String, Object> _variableValues = new HashMap<>();

	/**
	 * Keyed by avroloc + "#" + property key only, so a different expression text for the same key
	 * reuses the earlier model until clearModelCache or cleanUp runs.
	 */
	private final Map<String, ELNode> _elNodeCache = new HashMap<>();

	private final ExprLangContext _context;

	private final ExprEvalVisitor _visitor;

	/**
	 * Model picked by the last setExpression call; while null, eval throws ReaderExprException.
	 */
	private ELNode _model;

	public AbstractReaderExprInterpreter() {
		_context = new ExprLangContext();
		ExprInterpreterImpl.initContext(_context);

		_context.setJavaCallAllowed(true);
		// Function names are lower-cased before registration, so getElemProp is stored under
		// "getelemprop".
		_context.getFunctions().put("getElemProp".toLowerCase(), new GetElemProp(_elemProperties));
		_context.getFunctions().put("hasValue".toLowerCase(), new HasValue());
		_context.getFunctions().put("isPresent".toLowerCase(), new IsPresent());

		// The visitor is given the variable map itself, not the context store.
		_visitor = new ReaderExprEvalVisitor(_context, _variableValues);
	}

	@Override
	public void setExpression(final String avroloc, final SchemaExpressionConstants.ExpressionProperty expressionKey, final String expression) {
		// For avroloc "a/b", the key is "a/b#" followed by the property key's string form.
		final String key = avroloc + "#" + expressionKey;
		_model = _elNodeCache.computeIfAbsent(key, k -> parse(convertToDSELExpression(expression)));
	}

	public abstract String convertToDSELExpression(String expression);
	
	private ELNode parse(final String expression) {
		final ExprParser parser = new ExprParser();
		parser.setDslFunctions(new ExprLangFunctions(_context));
		parser.setCustomOperators(new CustomOperatorsImpl(_context));
		try {
			return parser.parse(expression);
		} catch (final ExprLangException e) {
			throw new ReaderExprException(e);
		}
	}

	@Override
	public ExprValue eval() {
		if (_model == null) {
			throw new ReaderExprException(Messages.getMessage("ReaderExprInterpreter_NoExpression"));
		}
		// The store is rebuilt on each call so the visit sees the current operand and variable
		// values.
		setStore();
		return _model.accept(_visitor);
	}

	@Override
	public void setOperandOffset(final String avroloc, final int offset) {
		setElementProperty("talend.element.property.key.offset", avroloc, offset);
	}

	@Override
	public void setOperandOffsets(final Map<String, Object> operandOffsets) {
		// Only offset entries are dropped; other element properties stay, and emptied inner maps
		// are kept.
		_elemProperties.values().forEach(m -> m.remove("talend.element.property.key.offset"));
		operandOffsets.forEach((k, v) -> setElementProperty("talend.element.property.key.offset", k, v));
	}

	private void setElementProperty(final String key, final String avroloc, final Object value) {
		final String hpath = convertToHpath(avroloc);
		// Two avrolocs that map to the same hpath share one property map, so the later value wins.
		final Map<String, Object> map = _elemProperties.computeIfAbsent(hpath, al -> new HashMap<>());
		map.put(key, value);
	}

	public abstract String convertToHpath(final String avroloc);
	
	@Override
	public void cleanUp() {
		_elemProperties.clear();
		_operandValues.clear();
		_variableValues.clear();
		_elNodeCache.clear();
		// Unlike clearModelCache, this also empties the context store and cache and forgets all
		// operands, variables and element properties.
		_context.getStore().clear();
		_context.getCache().clear();
	}

	@Override
	public void clearModelCache() {
		_elNodeCache.clear();
	}

	@Override
	public Map<String, Object> getOperandValues() {
		// The live map is returned, so changes made through it apply to the next eval.
		return _operandValues;
	}

	@Override
	public void setOperandValue(String avroloc, Object value) {
		_operandValues.put(convertToHpath(avroloc), value);
	}

	@Override
	public void setOperandValues(final Map<String, Object> operandValues) {
		// Replaces all operands; each key is passed through convertToHpath by setOperandValue.
		_operandValues.clear();
		operandValues.forEach(this::setOperandValue);
	}

	@Override
	public Map<String, Object> getVariableValues() {
		return _variableValues;
	}

	@Override
	public void setVariableValues(final Map<String, Object> variables) {
		_variableValues.clear();
		_variableValues.putAll(variables);
	}

	private void setStore() {
		_context.getStore().clear();
		_operandValues.forEach((k, v) -> _context.getStore().put(k, v));
		// Variables are copied after operands, so a variable overwrites an operand stored under
		// the same key.
		_variableValues.forEach((k, v) -> _context.getStore().put(k, v));
	}

	public ExprLangContext getContext() {
		return _context;
	}

	@Override
	public Boolean evalAsBoolean() {
		return evalAs(ev -> {
			// A null result gives false rather than a conversion error.
			if (ev.isNull()) {
				return false;
			} else {
				return ev.booleanValue();
			}
		});
	}

	@Override
	public Integer evalAsInteger() {
		return evalAs(ExprValue::intValue);
	}

	public Double evalAsDouble() {
		return evalAs(ExprValue::doubleValue);
	}

	public Float evalAsFloat() {
		return evalAs(ExprValue::floatValue);
	}

	public Long evalAsLong() {
		return evalAs(ExprValue::longValue);
	}

	public String evalAsString() {
		return evalAs(ExprValue::stringValue);
	}

	public BigDecimal evalAsBigDecimal() {
		return evalAs(ExprValue::bigDecimalValue);
	}

	public byte[] evalAsBytes() {
		return evalAs(ExprValue::bytesValue);
	}

	public OffsetDateTime evalAsDateTime() {
		return evalAs(ExprValue::dateTimeValue);
	}

	public Temporal evalAsTemporalDateTime() {
		return evalAs(ExprValue::dateTimeAsTemporalValue);
	}

	public LocalDate evalAsDate() {
		return evalAs(ExprValue::dateValue);
	}

	public LocalTime evalAsTime() {
		return evalAs(ExprValue::timeValue);
	}

	public Temporal evalAsTemporalTime() {
		return evalAs(ExprValue::timeAsTemporalValue);
	}

	/**
	 * Only ExprValueException from the conversion is wrapped; a ReaderExprException thrown by eval
	 * passes through unchanged.
	 */
	private <T> T evalAs(final Function<ExprValue, T> f) {
		try {
			return f.apply(eval());
		} catch (final ExprValueException e) {
			throw new ReaderExprException(e);
		}
	}
	
	/**
	 * These model and store setters always throw; models come from setExpression with a location,
	 * and values from the operand and variable setters.
	 */
	public ExprInterpreter setModel(ELNode model) {
		throw new UnsupportedOperationException();
	}

	public ExprInterpreter setExpression(String expression) {
		throw new UnsupportedOperationException();
	}

	public ExprInterpreter storeValue(String key, Object value) {
		throw new UnsupportedOperationException();
	}

	public ExprInterpreter storeValues(Map<String, Object> values) {
		throw new UnsupportedOperationException();
	}

	public ExprInterpreter removeValue(String key) {
		throw new UnsupportedOperationException();
	}
}

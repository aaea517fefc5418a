package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.ExprValueImpl;
import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.hpath.HPathStoreException;
import org.talend.maplang.mql.datum.impl.ErrorDatum;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.expr.MqlPathStore;
import org.talend.maplang.mql.parser.Messages;
import org.talend.maplang.mql.parser.MqlUtils;

/**
 * The utility class.
 */
public class MqlInterpreterUtils {
	
	/**
	 * Returns true if the value has value; false otherwise.
	 * 
	 * @param value
	 *            The value.
	 * @return
	 *            True if the value has value; false otherwise.
	 */
	public static boolean hasValue(Object value) {
		// A MissingDatum placeholder counts as having no value, even where the generic
		// ExprValueUtils check alone would accept it.
		return !MissingDatum.isMissingValue(value) && ExprValueUtils.hasValue(value);
	}
	
	/**
	 * Returns true if the value is a number.
	 * 
	 * @param value
	 *            The value.
	 * @return
	 *            True if the value has a number; false otherwise.
	 */
	public static boolean isNumber(Object value) {
		// value.getClass() is reached only when hasValue is true, so hasValue must reject null for
		// this to be safe.
		return hasValue(value) && Number.class.isAssignableFrom(value.getClass());
	}
	
	/**
	 * Returns true if the string can be converted to a number.
	 * 
	 * @param value
	 *            The value.
	 * @return
	 *            True if the string can be converted to a number; false otherwise.
	 */
	public static boolean isNumericString(Object value) {
		// converted stays null both when conversion gives nothing and when it throws
		// ExprValueException. Both cases give false, so callers only ever see a boolean.
		ExprValue converted = null;
		try {
			ExprValue exprValue = new ExprValueImpl(value);
			converted = exprValue.convertStringOperandToNumericIfPossible();
		} catch (ExprValueException e) {
			// NOP
		}
		return converted != null;
	}
	
	/**
	 * Returns true if the value is a number or can be converted to a number.
	 * 
	 * @param value
	 *            The value.
	 * @return
	 *            True if the value is a number or can be converted to a number; false otherwise.
	 */
	public static boolean isNumberOrNumericString(Object value) {
		// The Number check runs first, so string conversion is tried only for values that are not
		// already numbers.
		return isNumber(value) || isNumericString(value);
	}
	
	/**
	 * Gets the alternative index.
	 * 
	 * @param segment  The path segment with an alternative index.
	 * @return  The alternative index.
	 */
	public static int getAlternativeIndex(String segment) {
		try {
			return MqlUtils.getAlternativeIndex(segment);
		} catch (DSLException e) {
			// The DSLException is rethrown as an interpreter exception whose message names the
			// offending segment.
			throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterUtils.invalidAlternativeIndex", segment));
		}
	}
	
	/*
	 * The output path may include an output path prefix.
	 * The value is first looked up with the path without the prefix, then with the original output path.
	 */
	/**
	 * Gets the execution result value for the output path.
	 * 
	 * @param outputPath  The output path with or without the output path prefix.
	 * @param pathNode  The path parse tree node.
	 * @param mqlPathStore  The execution result store.
	 * @return  The value.
	 */
	public static Object getValueForOutputPath(String outputPath, ELNode pathNode, MqlPathStore mqlPathStore) {
		Object value = null;
		
		// Lookup errors on the path without the prefix are swallowed, because the full output path
		// is tried next.
		String path = MqlUtils.removeOutputPathPrefix(outputPath);
		try {
			value = getValueForPathNode(path, pathNode, mqlPathStore);
		} catch (HPathStoreException | DSLException e) {
			value = null;
		}
		
		// The fallback runs on null, missing or error values alike. Unlike the first lookup, the
		// second one is not guarded, so its exceptions reach the caller.
		if (value == null || MissingDatum.isMissingValue(value) || ErrorDatum.isErrorValue(value)) {
			// Get the value with the original output path
			path = outputPath;
			value = getValueForPathNode(path, pathNode, mqlPathStore);
		}
		
		return value;
	}
	
	private static Object getValueForPathNode(String path, ELNode pathNode, MqlPathStore mqlPathStore) {
		// An HPathNode carries the schema recorded by schema evaluation, and the lookup uses it.
		// Other nodes are looked up by path only.
		if (pathNode instanceof HPathNode) {
			return mqlPathStore.get(path, ((HPathNode) pathNode).getMqlSchema());
		}
		
		return mqlPathStore.get(path);
	}
}

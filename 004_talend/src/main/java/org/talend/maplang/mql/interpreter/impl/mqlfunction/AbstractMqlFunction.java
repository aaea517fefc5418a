/*
 * Base of a tree of MQL functions: each node keeps a parent link, an ordered list of children, the
 * shared interpreter context, an output datum builder and an output schema. Subclasses use the
 * helpers here to cast children to single or stream functions, build single, null or missing
 * datums, evaluate and compare expressions, and stop when the progress monitor reports
 * cancellation. toString renders a node and its chain of children through the small print helpers.
 * Copying is two-step: a subclass's doCopy duplicates one node, then finalizeCopy hands the
 * context and builder to the copy and recursively copies every child.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.JoinDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.datum.StoreDatum;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.MqlInterpreterCanceledException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MqlStreamDatumImpl;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.parser.model.MqlScriptExporter;

public abstract class AbstractMqlFunction {

	private AbstractMqlFunction parentFunction;
	/**
	 * Stays null until the first addChild; every reader treats null the same as an empty list.
	 */
	private List<AbstractMqlFunction> childrenFunctions;
	private MqlInterpreterContext context;
	private MqlDatumBuilder mqlDatumBuilder;
	/**
	 * May be null or unknown, in which case schemas are worked out per value by
	 * getOutputMqlSchema(Object).
	 */
	private MqlSchema outputMqlSchema;

	protected AbstractMqlFunction() {
	}

	void setContext(MqlInterpreterContext context) {
		this.context = context;
	}

	void setOutputDatumBuilder(MqlDatumBuilder outputDatumBuilder) {
		this.mqlDatumBuilder = outputDatumBuilder;
	}

	protected MqlInterpreterContext getContext() {
		return context;
	}

	protected MqlDatumBuilder getMqlDatumBuilder() {
		return mqlDatumBuilder;
	}

	void setOutputMqlSchema(MqlSchema mqlSchema) {
		this.outputMqlSchema = mqlSchema;
	}

	public MqlSchema getOutputMqlSchema() {
		return outputMqlSchema;
	}

	/**
	 * When no usable schema is fixed, the context derives an OUT schema from the runtime value, so
	 * two values can get different schemas.
	 */
	public MqlSchema getOutputMqlSchema(Object value) {
		if (outputMqlSchema == null || MqlSchemaUtils.isUnknown(outputMqlSchema)) {
			return context.getMqlSchemaForValue(value, MqlSchemaKind.OUT);
		}
		return outputMqlSchema;
	}

	/**
	 * An unknown schema gives null, so callers must accept null; a schema of any other type throws
	 * MqlDatumException.
	 */
	protected RecordMqlSchema getOutputRecordMqlSchema() {
		if (outputMqlSchema instanceof RecordMqlSchema) {
			return (RecordMqlSchema) outputMqlSchema;
		} else if (MqlSchemaUtils.isUnknown(outputMqlSchema)) {
			return null;
		}
		throw new MqlDatumException(Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.RECORD));
	}

	protected ArrayMqlSchema getOutputArrayMqlSchema() {
		if (outputMqlSchema instanceof ArrayMqlSchema) {
			return (ArrayMqlSchema) outputMqlSchema;
		} else if (MqlSchemaUtils.isUnknown(outputMqlSchema)) {
			return null;
		}
		throw new MqlDatumException(Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.ARRAY));
	}

	boolean hasParent() {
		return parentFunction != null;
	}

	void setParent(AbstractMqlFunction parent) {
		this.parentFunction = parent;
	}

	AbstractMqlFunction getParent() {
		return parentFunction;
	}

	public boolean hasChildren() {
		return childrenFunctions != null && !childrenFunctions.isEmpty();
	}

	/**
	 * Zero children is false here, while getSingleChild throws for that same case.
	 */
	boolean hasSingleChild() {
		return getChildrenSize() == 1;
	}

	public int getChildrenSize() {
		return childrenFunctions != null ? childrenFunctions.size() : 0;
	}

	void addChild(AbstractMqlFunction child) {
		if (childrenFunctions == null) {
			childrenFunctions = new ArrayList<>();
		}
		childrenFunctions.add(child);
	}

	/**
	 * Returns null when no child was ever added; an out-of-range index on an existing list throws
	 * from List.get.
	 */
	public AbstractMqlFunction getChild(int index) {
		return childrenFunctions != null ? childrenFunctions.get(index) : null;
	}

	/**
	 * Throws for zero children as well as for two or more, so callers must know the node has
	 * exactly one.
	 */
	AbstractMqlFunction getSingleChild() {
		if (childrenFunctions != null && childrenFunctions.size() == 1) {
			return childrenFunctions.get(0);
		}
		throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidChildrenSize"));
	}

	protected MqlSingleFunction getChildAsSingleFunction(int index) {
		return asSingleFunction(getChild(index));
	}

	protected MqlSingleFunction getChildAsSingleFunction() {
		return asSingleFunction(getSingleChild());
	}

	/**
	 * The error message carries both the actual child class and the expected interface.
	 */
	protected MqlSingleFunction asSingleFunction(AbstractMqlFunction child) {
		if (child instanceof MqlSingleFunction) {
			return (MqlSingleFunction) child;
		}
		throw new MqlFunctionException(
				Messages.getMessage("MqlFunction.invalidChildFunction", child.getClass(), MqlSingleFunction.class));
	}

	protected MqlStreamFunction getChildAsStreamFunction(int index) {
		return asStreamFunction(getChild(index));
	}

	protected MqlStreamFunction getChildAsStreamFunction() {
		return asStreamFunction(getSingleChild());
	}

	protected MqlStreamFunction asStreamFunction(AbstractMqlFunction child) {
		if (child instanceof MqlStreamFunction) {
			return (MqlStreamFunction) child;
		}
		throw new MqlFunctionException(
				Messages.getMessage("MqlFunction.invalidChildFunction", child.getClass(), MqlStreamFunction.class));
	}

	public abstract <T> T accept(MqlFunctionsVisitor<T> visitor);

	protected MqlStreamDatum newMqlStreamDatum(Stream<MqlDatum> inputStream, MqlDatum input) {
		return new MqlStreamDatumImpl(input, inputStream);
	}

	protected JoinDatum asJoinDatum(MqlDatum datum) {
		if (datum instanceof JoinDatum) {
			return (JoinDatum) datum;
		}
		throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", JoinDatum.class));
	}

	protected StoreDatum asStoreDatum(MqlDatum datum) {
		if (datum instanceof StoreDatum) {
			return (StoreDatum) datum;
		}
		throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", StoreDatum.class));
	}

	/**
	 * Missing values bypass the builder and become a MissingDatum; other values go through the
	 * context's datum builder rather than the mqlDatumBuilder field.
	 */
	protected MqlDatum newSingleDatum(Object value, MqlSchema mqlSchema) {
		if (MissingDatum.isMissingValue(value)) {
			return new MissingDatum();
		}
		return context.getDatumConfig().getMqlDatumBuilder().newSingleDatum(value, mqlSchema, context);
	}

	protected MqlDatum nullDatum() {
		// Always uses the fixed NULL_SCHEMA, so no schema lookup is made for the null value.
		return context.getDatumConfig().getMqlDatumBuilder().newSingleDatum(null, MqlSchemaConstants.NULL_SCHEMA,
				context);
	}

	protected MqlDatum missingDatum() {
		return new MissingDatum();
	}

	protected boolean isMissingDatum(MqlDatum datum) {
		return datum instanceof MissingDatum;
	}

	protected ExprValue newExprValue(Object value) {
		return getContext().getMqlExprValueFactory().create(value, getContext().getDatumConfig().getDatumAdapter());
	}

	/**
	 * Without a progress monitor the function is never considered canceled.
	 */
	protected boolean isCanceled() {
		return context.getProgressMonitor() != null && context.getProgressMonitor().isCanceled();
	}

	/**
	 * Both datums go through the same expression, and the resulting values are compared as
	 * ExprValues.
	 */
	protected int compare(ELNode exprNode, MqlDatum datum1, MqlDatum datum2, boolean reversed) {
		Object value1 = evalExpr(exprNode, datum1);
		Object value2 = evalExpr(exprNode, datum2);
		// A null on either side makes the pair compare as equal; evalExpr has already logged the
		// null, so sorting goes on instead of failing.
		if (value1 == null || value2 == null) {
			return 0;
		}
		ExprValue exprValue1 = newExprValue(value1);
		ExprValue exprValue2 = newExprValue(value2);
		int result = exprValue1.compareTo(exprValue2);
		// Reversal only flips the sign, e.g. a result of 3 becomes -3 and 0 stays 0.
		return reversed ? -1 * result : result;
	}

	protected Object evalExpr(ELNode exprNode, MqlDatum datum) {
		Object value = getContext().evalExpr(exprNode, new ExprEvalContext(datum));
		// A null result is logged with the expression's source range but not thrown, so the caller
		// still receives null.
		if (value == null) {
			String msg = Messages.getMessage("MqlFunction.nullValueNotComparable");
			MqlFunctionException ex = new MqlFunctionException(msg, getContext().getDslContent(), exprNode.getRange());
			getContext().logException(ex);
		}
		return value;
	}

	/**
	 * Called on each stream element by subclasses, so a cancel request stops a lazy stream at the
	 * next element pulled.
	 */
	protected void checkCanceled() {
		if (isCanceled()) {
			throw new MqlInterpreterCanceledException();
		}
	}

	protected boolean hasMainFunctionParent() {
		return hasMainFunctionParent(this);
	}

	/**
	 * Walks up the ancestors and stops at the first MainFunction: a subquery main gives false
	 * without looking further up, and reaching the root gives false.
	 */
	private boolean hasMainFunctionParent(AbstractMqlFunction function) {
		AbstractMqlFunction parent = function.getParent();
		if (parent == null) {
			return false;
		}
		if (parent instanceof MainFunction) {
			return !((MainFunction) parent).isSubQuery();
		}
		return hasMainFunctionParent(parent);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		print(buf);
		return buf.toString();
	}

	protected abstract void print(StringBuilder buf);

	protected void comma(StringBuilder buf) {
		buf.append(",");
	}

	/**
	 * For example print("f", buf, a, b) appends "f(a,b)", then ".child(...)" if a child exists.
	 */
	protected void print(String name, StringBuilder buf, Object... args) {
		func(name, buf);
		args(buf, args);
		next(buf);
	}

	protected void func(String name, StringBuilder buf) {
		buf.append(name);
		buf.append("(");
	}

	protected void close(StringBuilder buf) {
		buf.append(")");
	}

	protected void closeAnd(StringBuilder buf) {
		buf.append(").");
	}

	/**
	 * With any children this calls getSingleChild, which throws when there are several; nodes with
	 * several children must use next(buf, index).
	 */
	protected void next(StringBuilder buf) {
		buf.append(")");
		if (getChildrenSize() > 0) {
			buf.append(".");
			getSingleChild().print(buf);
		}
	}

	/**
	 * Prints only the child at the given index, and always appends the dot, so it expects that
	 * child to exist.
	 */
	protected void next(StringBuilder buf, int index) {
		buf.append(").");
		getChild(index).print(buf);
	}

	protected void keyword(String keyword, StringBuilder buf) {
		buf.append(".");
		buf.append(keyword);
		buf.append("(");
	}

	protected void args(StringBuilder buf, Object... args) {
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				comma(buf);
			}
			arg(buf, args[i]);
		}
	}

	protected void arg(StringBuilder buf, Object arg) {
		if (arg instanceof ELNode) {
			// Expression nodes are printed as script text; other values use
			// StringBuilder.append(Object), so a null argument prints as "null".
			buf.append(((ELNode) arg).toString(new MqlScriptExporter.DsqlExternalNodePrinter(null)));
		} else {
			buf.append(arg);
		}
	}

	/**
	 * Turns an absent argument into an empty slot, so "f(a,,b)" keeps argument positions stable.
	 */
	protected String optional(Object arg) {
		return arg == null ? "" : arg.toString();
	}

	protected String optional(Object arg1, Object arg2) {
		// Uses the first non-null of the two arguments, else an empty string.
		return arg1 != null ? arg1.toString() : arg2 != null ? arg2.toString() : "";
	}

	/*
	 * Method to finalize recursive copy of function. By recursive we mean
	 * that all descendant functions are also copied (else, a copied function
	 * would hold references on functions from original tree)
	 */
	protected void finalizeCopy(AbstractMqlFunction copy) {
		// Context and builder are shared with the copy, not duplicated.
		copy.setContext(context);
		copy.setOutputDatumBuilder(mqlDatumBuilder);
		if (childrenFunctions != null) {
			for (AbstractMqlFunction childFunc : childrenFunctions) {
				// The child's own doCopy and finalizeCopy are used, so each level copies its
				// subclass-specific state before its own children are attached.
				AbstractMqlFunction childCopy = childFunc.doCopy();
				childFunc.finalizeCopy(childCopy);
				copy.addChild(childCopy);
			}
		}
	}

	/*
	 * Copy template method, copy a single function, each subclass must implement
	 * this method to perform deep copy
	 */
	protected abstract AbstractMqlFunction doCopy();

	/**
	 * Null-tolerant helpers so doCopy implementations can copy optional nodes and ranges without
	 * checks.
	 */
	protected ELNode copy(ELNode node) {
		return node != null ? node.copy() : null;
	}

	protected Range copy(Range range) {
		return range != null ? range.copy() : null;
	}

}

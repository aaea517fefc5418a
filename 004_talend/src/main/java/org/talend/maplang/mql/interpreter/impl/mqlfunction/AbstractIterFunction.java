/*
 * Base for functions that iterate over a stream taken from each input datum. getStream picks the
 * source in a fixed order: the literal source path if one was given, else a path converted from
 * the source expression, else the expression evaluated directly against the datum. The path
 * converter is built lazily on first use, then reused with its evaluation context reset for every
 * datum. Output schema set on this function is also pushed to its single child, so schema
 * propagation requires exactly one child.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.stream.Stream;

import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.StreamId;
import org.talend.maplang.mql.interpreter.expr.ELNodeToPathConverter;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.expr.HPathExprValue;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;

public abstract class AbstractIterFunction extends AbstractMqlFunction {

	protected String sourcePath;
	protected String alias;
	protected Range sourcePathRange;
	protected ELNode sourceNode;
	protected StreamId streamId;
	/**
	 * Created on the first convertible node and kept for later calls; each call replaces its
	 * ExprEvalContext, so it only ever reflects the latest datum.
	 */
	private ELNodeToPathConverter converter;

	public AbstractIterFunction(ELNode sourceNode, String sourcePath, String alias) {
		this.sourcePath = sourcePath;
		this.alias = alias;
		this.sourceNode = sourceNode;
	}

	/**
	 * True only when the source is an expression with no literal path; a node given together with
	 * a path counts as a path source.
	 */
	public boolean hasExpressionSourceNode() {
		return sourceNode != null && sourcePath == null;
	}

	public ELNode getSourceNode() {
		return sourceNode;
	}

	public boolean hasSourcePath() {
		return sourcePath != null;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public String getAlias() {
		return alias;
	}

	public void setSourcePathRange(Range range) {
		this.sourcePathRange = range;
	}

	public Range getSourcePathRange() {
		return sourcePathRange;
	}

	/**
	 * Prefers the range set through setSourcePathRange and falls back to the node's own range,
	 * which needs sourceNode to be non-null when no path range was set.
	 */
	public Range getSourceRange() {
		return sourcePathRange != null ? sourcePathRange : sourceNode.getRange();
	}

	public void setStreamId(StreamId streamId) {
		this.streamId = streamId;
	}

	@Override
	void setOutputMqlSchema(MqlSchema mqlSchema) {
		super.setOutputMqlSchema(mqlSchema);
		// getSingleChild throws MqlFunctionException unless there is exactly one child, so both
		// schemas are set only on a well-formed chain.
		getSingleChild().setOutputMqlSchema(mqlSchema);
	}

	protected Stream<MqlDatum> getStream(MqlDatum datum) {
		Stream<MqlDatum> stream = null;
		if (sourcePath != null) { // use stream source path as is
			stream = datum.getStream(sourcePath, alias);
		} else {
			// Null here means the node cannot be expressed as a path for this datum, and the
			// expression itself is then used as the stream source.
			String path = convertToPathIfPossible(sourceNode, datum);
			if (path != null) { // use converted stream source path
				stream = datum.getStream(path, alias);
			} else { // use expression
				stream = datum.getStream(sourceNode, alias);
			}
		}
		return stream;

	}

	protected String convertToPathIfPossible(ELNode node, MqlDatum datum) {
		if (!canBeConvertedToHPathNode(node)) {
			return null;
		}
		if (converter == null) {
			converter = new ELNodeToPathConverter(getContext(), getContext().getExprLangContext());
		}
		// Binds the conversion to the current datum, since a path built from an expression can
		// depend on that datum's values.
		converter.setExprEvalContext(new ExprEvalContext(datum));
		ExprValue value = null;
		try {
			value = node.accept(converter);
		} catch (DSLException e) {
			return null;
		}
		return (value instanceof HPathExprValue) ? ((HPathExprValue) value).getPath() : null;
	}

	/**
	 * Cheap structural check done before any conversion; it only decides whether a conversion is
	 * worth trying, not whether it will succeed.
	 */
	protected boolean canBeConvertedToHPathNode(ELNode node) {
		switch (node.getType()) {
		case HPATH:
			return true;
		case EXTERNAL:
			return node instanceof HPathNodeWithPredicates;
		case ROOT:
			// A ROOT wrapping exactly one HPATH child qualifies; a ROOT with zero or several
			// children does not.
			if (node.hasSingleChild()) {
				return canBeConvertedToHPathNode(node.getFirstChild());
			}
			return false;
		case FUNCTION_CALL:
			// An unknown function name yields null and so false; a known function qualifies only
			// if it declares HPathNode as its result class.
			ExprLangFunction function = getContext().getFunction(node.getImage());
			return function != null && HPathNode.class.equals(function.getResultClass());
		default:
			return false;
		}
	}

}

/*
 * Joins each main datum with the elements of a source stream: the stream is taken from the input
 * datum first and from the main datum if the input yields nothing or throws MqlDatumException.
 * Each element is tagged with this function's stream id and then joined to the main datum with the
 * requested join kind. When an index variable is set, handleIndex increments a counter for each
 * element pulled and stores it on the joined side of the JoinDatum. All these steps are lazy
 * stream maps that check for cancellation per element.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.function.Function;
import java.util.stream.Stream;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.impl.AbstractMqlDatum;
import org.talend.maplang.mql.datum.impl.JoinKind;

public abstract class AbstractJoinFunction extends AbstractIterFunction {

	private ELNode joinConditionExpr;
	/**
	 * Null means no index is tracked; needHandleIndex reports whether handleIndex should be
	 * applied.
	 */
	private String indexVariable;

	protected AbstractJoinFunction(ELNode sourceNode, String sourcePath, String alias, ELNode joinConditionExpr) {
		super(sourceNode, sourcePath, alias);
		this.joinConditionExpr = joinConditionExpr;
	}

	public ELNode getJoinConditionExpr() {
		return joinConditionExpr;
	}

	public void setIndexVariable(String indexVariable) {
		this.indexVariable = indexVariable;
	}

	protected Stream<MqlDatum> joinStream(MqlDatum inputDatum, MqlDatum mainDatum, JoinKind joinKind) {
		// Unlike getStream in the parent, the expression source is used as is here, with no
		// attempt to convert it to a path first.
		Stream<MqlDatum> joinStream = getJoinStream(inputDatum, mainDatum, getSourceNode(), getSourcePath(), getAlias());
		joinStream = joinStream.map(new Function<MqlDatum, MqlDatum>() {

			@Override
			public MqlDatum apply(MqlDatum datum) {
				checkCanceled();
				// Every element must be an AbstractMqlDatum; it carries the id given by
				// setStreamId, which is null if that was never called.
				return ((AbstractMqlDatum) datum).setStreamId(streamId);
			}
		});
		return joinStream.map(new Function<MqlDatum, MqlDatum>() {
			@Override
			public MqlDatum apply(MqlDatum joinedDatum) {
				checkCanceled();
				// Every element is joined to the same captured main datum.
				return mainDatum.join(joinedDatum, joinKind);
			}
		});
	}

	protected Stream<MqlDatum> getJoinStream(MqlDatum input, MqlDatum item, ELNode sourceNode, String sourcePath,
			String joinAlias) {
		if (sourcePath != null) {
			return getJoinStream(input, item, sourcePath, joinAlias);
		} else {
			return getJoinStream(input, item, sourceNode, joinAlias);
		}
	}

	protected Stream<MqlDatum> getJoinStream(MqlDatum input, MqlDatum item, String sourcePath, String joinAlias) {
		Stream<MqlDatum> joinStream = null;
		// An exception from the input is handled like an absent stream, so the item is tried next;
		// an exception from the item is not caught.
		try {
			joinStream = input.getStream(sourcePath, joinAlias);
		} catch (MqlDatumException e) {
			joinStream = null;
		}
		if (joinStream == null) {
			joinStream = item.getStream(sourcePath, joinAlias);
		}
		return joinStream;
	}

	protected Stream<MqlDatum> getJoinStream(MqlDatum input, MqlDatum item, ELNode sourceNode, String joinAlias) {
		Stream<MqlDatum> joinStream = null;
		try {
			joinStream = input.getStream(sourceNode, joinAlias);
		} catch (MqlDatumException e) {
			joinStream = null;
		}
		if (joinStream == null) {
			joinStream = item.getStream(sourceNode, joinAlias);
		}
		return joinStream;
	}

	protected boolean needHandleIndex() {
		return indexVariable != null;
	}

	/**
	 * Lazy: the counter only advances when an element is consumed, so indexes follow consumption
	 * order.
	 */
	protected Stream<MqlDatum> handleIndex(Stream<MqlDatum> joinStream) {
		return joinStream.map(new Function<MqlDatum, MqlDatum>() {

			@Override
			public MqlDatum apply(MqlDatum datum) {
				checkCanceled();
				int index = getContext().getIndexVariableManager().incrementIndex(indexVariable);
				// Needs the element to be a JoinDatum whose joined side is a StoreDatum, else
				// MqlDatumException, so this applies to the output of joinStream.
				asStoreDatum(asJoinDatum(datum).getJoinedDatum()).storeValue(indexVariable, index);
				return datum;
			}
		});
	}

	@Override
	public <T> T accept(MqlFunctionsVisitor<T> visitor) {
		return visitor.visitJoin(this);
	}

	@Override
	protected void print(StringBuilder buf) {
		// A missing alias or index variable leaves an empty slot, while a null sourcePath prints
		// as "null".
		args(buf, sourcePath, optional(alias), optional(indexVariable), joinConditionExpr);
	}

	/**
	 * Copies only the range and the index variable; source, alias and join condition are not
	 * copied here.
	 */
	protected void finalizeJoinFuncCopy(AbstractJoinFunction copy) {
		copy.setSourcePathRange(copy(sourcePathRange));
		copy.setIndexVariable(indexVariable);
	}

}

/*
 * A node that may carry a sub-query: it holds a query node and the range of the last array index
 * applied, and writes its own range onto that query node too. setArrayIndex needs setQueryNode
 * first, or it fails with a model error that the parser reports at the index's range. Equality and
 * hash codes include the query node.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.Messages;
import org.talend.maplang.mql.parser.model.internal.QueryContext;

public class BaseQueryELNode extends ELNode implements QueryContext {
	
	private QueryNode queryNode;
	
	private Range lastIndexRange;

	public BaseQueryELNode(ELNodeType type, String image) {
		super(type, image);
	}

	/**************************
	 * Query methods
	 */

	@Override
	public void setQueryNode(QueryNode queryNode) {
		this.queryNode = queryNode;
	}
	
	@Override
	public boolean hasQueryNode() {
		return queryNode != null;
	}

	@Override
	public QueryNode getQueryNode() {
		return queryNode;
	}

	@Override
	public void setArrayIndex(int index, Range range) {
		if (queryNode == null) {
			throw new MqlModelException(Messages.getMessage("MqlNode.arrayIndexWithoutSubQuery"), range);
		}
		queryNode.setArrayIndex(index);
		// Kept so that setRange can stretch this node's end to cover the index text; a later index
		// replaces an earlier one.
		lastIndexRange = range;
	}


	/**************************
	 * ELNode methods
	 */
	
	@Override
	public void setRange(int beginLine, int beginColumn, int endLine, int endColumn) {
		Location endLoc = new Location(endLine, endColumn);
		// With an index set, the range ends where the index ends, not at the given end line and
		// column.
		if (lastIndexRange != null) {
			endLoc = lastIndexRange.getEndLocation();
		}
		final Range range = new Range(new Location(beginLine, beginColumn), endLoc);
		super.setRange(range);
		// The node and its query node share one range object.
		queryNode.setRange(range);
	}

	

	/**
	 * The sub-query takes part in equality, besides type, image and children.
	 */
	@Override
	public int hashCode() {
		return 31 * super.hashCode() + (queryNode == null ? 0 : queryNode.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		QueryNode otherQueryNode = ((BaseQueryELNode) obj).queryNode;
		return queryNode == null ? otherQueryNode == null : queryNode.equals(otherQueryNode);
	}

	/********************************
	 * Copy methods
	 */
	
	@Override
	protected ELNode selfCopy() {
		// The copy carries the index range and refers to the same query node.
		final BaseQueryELNode copy = new BaseQueryELNode(getType(), getImage());
		copy.lastIndexRange = this.lastIndexRange != null ? this.lastIndexRange.copy() : null;
		copy.queryNode = this.queryNode;
		return copy;
	}
}

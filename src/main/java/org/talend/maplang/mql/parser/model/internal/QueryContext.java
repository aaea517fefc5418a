/*
 * Lets a parser attach a subquery to the current target and then set an array index on that
 * subquery, with a range for errors.
 */
package org.talend.maplang.mql.parser.model.internal;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.WithQueryNode;

public interface QueryContext extends WithQueryNode {

    public void setQueryNode(QueryNode queryNode);

    public void setArrayIndex(int index, Range range);
}

package org.talend.maplang.mql.parser.model.internal;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.LetNode;
import org.talend.maplang.mql.parser.model.SetNode;

/**
 * Fills a record block with its entries, in order.
 */
public interface AssignContext {

    /**
     * Adds the entry "field = content"; the caller fills the content of the returned node.
     */
    AssignNode addAssignNode(String targetFieldName, Range targetFieldRange);

    /**
     * Adds the entry written as a path alone, "a.b", which stands for "b = a.b".
     */
    AssignNode addImplicitAssignNode(String path, Range pathRange);

    void addLetNode(LetNode letNode);

    void addSetNode(SetNode setNode);
}

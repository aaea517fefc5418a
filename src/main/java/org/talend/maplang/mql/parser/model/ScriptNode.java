/*
 * Models a whole script: an optional query node, a select-all flag, annotations and the script
 * text as DslContent. When no text was supplied, getDslContent renders it once from the query node
 * and caches it. equals, hashCode and toString look only at the query node.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.parser.Messages;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;
import org.talend.maplang.mql.parser.model.internal.QueryContext;

/**
 * Root of a script. It holds at most one query node, the select-all flag and the annotations
 * written before the query.
 */
public class ScriptNode extends AbstractMqlNode implements QueryContext {

    private boolean selectAll = false;

    private QueryNode queryNode;

    private DslContent dslContent;

    private List<MqlAnnotationNode> annotationNodes = new ArrayList<>();

    public ScriptNode() {
        // Null content means getDslContent will render the text from the query node on demand.
        this(null);
    }

    public ScriptNode(DslContent dslContent) {
        this.dslContent = dslContent;
    }

    public DslContent getDslContent() {
        // Built once, so later changes to the query node do not refresh the cached content. With
        // neither content nor query this returns null.
        if (dslContent == null && queryNode != null) {
            // The exporter runs with the fixed settings shown, so every rendered script uses the
            // same exporter settings.
            MqlScriptExporter scriptExporter = new MqlScriptExporter(true, "   ", true);
            String content = scriptExporter.exportAsString(queryNode);
            dslContent = new DslContent(content);
        }
        return dslContent;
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
    public void setQueryNode(QueryNode queryNode) {
        // Replaces any query node already set.
        this.queryNode = MqlNode.requireNonNull(queryNode, "queryNode");
    }

    public void addAnnotationNode(MqlAnnotationNode annotationNode) {
        annotationNodes.add(annotationNode);
    }

    public boolean hasAnnotationNodes() {
        return !annotationNodes.isEmpty();
    }

    /**
     * Read-only view over the live list.
     */
    public List<MqlAnnotationNode> getAnnotationNodes() {
        return Collections.unmodifiableList(annotationNodes);
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    /**
     * A query does not have array index
     */
    @Override
    public void setArrayIndex(int index, Range range) {
        // Always throws, reporting the range passed in so the error points at the index as
        // written.
        throw new MqlModelException(Messages.getMessage("MqlNode.arrayIndexOnQueryRoot"), range);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Select-all, annotations and content are left out, so two scripts with the same query but
        // different annotations are equal.
        result = prime * result + ((queryNode == null) ? 0 : queryNode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ScriptNode other = (ScriptNode) obj;
        if (queryNode == null) {
            if (other.queryNode != null)
                return false;
        } else if (!queryNode.equals(other.queryNode))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ScriptNode [queryNode=" + queryNode + "]";
    }


}

package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * What an iteration goes over: a source expression or path and the alias of its items. Params can
 * be chained when several sources are iterated together.
 */
public class IterParam {

    /** source expression, null when the source is a path only */
    private final ELNode sourceNode;

    private final String sourceHPath;

    private final String alias;

    private IterParam next;

    public IterParam(ELNode sourceNode, String sourceHPath, String alias) {
        this.sourceNode = sourceNode;
        this.sourceHPath = sourceHPath;
        this.alias = alias;
    }

    public ELNode getSourceNode() {
        return sourceNode;
    }

    public String getSourceHPath() {
        return sourceHPath;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * True when the source is an expression rather than a single path.
     */
    public boolean hasExpressionSourceNode() {
        return sourceNode != null && sourceHPath == null;
    }

    public boolean hasNext() {
        return next != null;
    }

    public IterParam next() {
        return next;
    }

    public void setNext(IterParam next) {
        this.next = next;
    }

    @Override
    public String toString() {
        return "IterParam [" + (sourceHPath != null ? sourceHPath : sourceNode) + (alias != null ? " as " + alias : "")
                + (next != null ? ", " + next : "") + "]";
    }

}

/*
 * Model node for one annotation, built with its kind and name and then given its parameters one by
 * one. Parameters live in an insertion-ordered map that callers read only through a read-only
 * view, so the map changes only through addParameter.
 */
package org.talend.maplang.mql.parser.model.annotations;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.model.AbstractMqlNode;

/**
 * An annotation: "@name(parameter = expression, ...)". The parameters keep their written order.
 */
public class MqlAnnotationNode extends AbstractMqlNode {

    private final AnnotationType type;

    /** name without the '@' */
    private final String name;

    private final Map<String, ELNode> parameters = new LinkedHashMap<>();

    public MqlAnnotationNode(AnnotationType type, String name) {
        this.type = type;
        this.name = name;
    }

    public AnnotationType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void addParameter(String parameterName, ELNode valueNode) {
        // A repeated parameter name replaces the earlier value but keeps the position where the
        // name was first added.
        parameters.put(parameterName, valueNode);
    }

    public boolean hasParameters() {
        return !parameters.isEmpty();
    }

    /**
     * Read-only view: parameter name to value expression, in written order.
     */
    public Map<String, ELNode> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public int hashCode() {
        // name and type are dereferenced here and in equals, so both must be non-null.
        return (31 * name.hashCode() + type.hashCode()) * 31 + parameters.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        MqlAnnotationNode other = (MqlAnnotationNode) obj;
        // LinkedHashMap equality ignores the order, which is kept for printing only
        return type == other.type && name.equals(other.name) && parameters.equals(other.parameters);
    }

    @Override
    public String toString() {
        // The map prints as Map.toString does, for example @name{p=...}, or @name{} when there are
        // no parameters.
        return "@" + name + parameters;
    }

}

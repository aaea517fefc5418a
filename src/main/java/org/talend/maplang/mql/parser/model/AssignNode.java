/*
 * Models a record-block field: the name it assigns, the position of that name, the annotations
 * written before it and, through the base class, its content. The parser adds annotations one at a
 * time in the written order, and readers get them through a read-only view. Equality and hashing
 * extend the content check of the base with the field name and the annotation list, leaving out
 * the ranges.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;

/**
 * Field of a record block: "field = content", with the annotations written before it.
 */
public class AssignNode extends AbstractConditionalAssignHolder {

    private String targetFieldName;

    private Range targetFieldRange;

    private List<MqlAnnotationNode> annotationNodes = new ArrayList<>();

    public String getTargetFieldName() {
        return targetFieldName;
    }

    public void setTargetFieldName(String targetFieldName) {
        this.targetFieldName = targetFieldName;
    }

    public Range getTargetFieldRange() {
        return targetFieldRange;
    }

    public void setTargetFieldRange(Range targetFieldRange) {
        this.targetFieldRange = targetFieldRange;
    }

    /**
     * Call order is kept, so annotations are compared and printed in the order they were added.
     */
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
        // Later additions through addAnnotationNode show through this view, but callers cannot
        // change the list through it.
        return Collections.unmodifiableList(annotationNodes);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + annotationNodes.hashCode();
        result = prime * result + ((targetFieldName == null) ? 0 : targetFieldName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The base already checks identity, null and exact class, so the cast below cannot fail
        // once this returns true.
        if (!super.equals(obj))
            return false;
        AssignNode other = (AssignNode) obj;
        if (targetFieldName == null) {
            if (other.targetFieldName != null)
                return false;
        } else if (!targetFieldName.equals(other.targetFieldName))
            return false;
        return annotationNodes.equals(other.annotationNodes);
    }

    @Override
    public String toString() {
        return "AssignNode [" + (annotationNodes.isEmpty() ? "" : "annotationNodes=" + annotationNodes + ", ")
                + "targetFieldName=" + targetFieldName + ", " + super.toString() + "]";
    }

}

/*
 * Models an unnest clause, possibly nesting further unnest clauses, and finds where the innermost
 * one ends in the source.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Location;

public class UnnestNode extends NestedIterationNode {

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("UnnestNode [");
        buf.append(super.toString());
        buf.append("]");
        return buf.toString();
    }

    public Location getHighestEndLocation() {
        return getHighestEndLocation(this);
    }

    private Location getHighestEndLocation(UnnestNode unnest) {
        // Walks down to the innermost unnest, then takes the end of its first present part in the
        // order where, index variable, alias, source path. For example, an innermost unnest with
        // an alias but no where or index variable ends at its alias.
        if (unnest.hasUnnestNode()) {
            return getHighestEndLocation(unnest.getUnnestNode());
        } else {
            if (unnest.hasWhereNode()) {
                return unnest.getWhereNode().getELNode().getFullRange().getEndLocation();
            } else if (unnest.hasIndexVariable()) {
                return unnest.getIndexVariableRange().getEndLocation();
            } else if (unnest.hasAlias()) {
                return unnest.getAliasRange().getEndLocation();
            } else {
                return unnest.getSourceHPathRange().getEndLocation();
            }
        }
    }

}

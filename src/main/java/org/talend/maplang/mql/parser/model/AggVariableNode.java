package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * Argument node that aggregation functions receive for the variable holding their aggregated
 * value. Its kind tells whether the call aggregates over a stream (AGGREGATION), is evaluated as
 * a standard function of its arguments (STANDARD, outside any aggregation context) or is in error.
 */
public class AggVariableNode extends ELNode {

    public enum Kind {
        AGGREGATION,
        STANDARD,
        ERROR
    }

    private final Kind kind;

    public AggVariableNode(ELNodeType type, String image, Kind kind) {
        super(type, image);
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

}

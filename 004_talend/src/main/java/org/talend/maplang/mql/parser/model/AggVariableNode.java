package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * Argument node that aggregation functions receive for the variable holding their aggregated
 * value. Its kind tells whether the aggregation runs normally or is in error.
 */
public class AggVariableNode extends ELNode {

    public enum Kind {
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

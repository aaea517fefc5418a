/*
 * Path node with predicates that can also hold a schema; MqlELNodeFactory creates it for external
 * nodes whose image equals the predicates marker of MqlConstants.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.schema.ELNodeWithMqlSchema;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * A path with array predicates ("a[b > 1].c") carrying the schema found for it.
 */
public class MqlHPathNodeWithPredicates extends HPathNodeWithPredicates implements ELNodeWithMqlSchema {

    /**
     * Null until setMqlSchema is called; the getter returns the field as is, so it may return
     * null.
     */
    private MqlSchema mqlSchema;

    public MqlHPathNodeWithPredicates(ELNodeType type, String image) {
        super(type, image);
    }

    @Override
    public MqlSchema getMqlSchema() {
        return mqlSchema;
    }

    @Override
    public void setMqlSchema(MqlSchema mqlSchema) {
        this.mqlSchema = mqlSchema;
    }
}

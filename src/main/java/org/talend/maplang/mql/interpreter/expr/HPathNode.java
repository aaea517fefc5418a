package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.schema.ELNodeWithMqlSchema;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * A path node of a query expression. The schema evaluation stores on it the schema of the path,
 * which the path store uses when it reads the value.
 */
public class HPathNode extends ELNode implements ELNodeWithMqlSchema {

    private MqlSchema mqlSchema;

    public HPathNode(String path) {
        super(ELNodeType.HPATH, path);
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

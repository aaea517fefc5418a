package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.interpreter.impl.ExprValueImpl;

/**
 * The value of an expression converted to a path (see {@link ELNodeToPathConverter}).
 */
public class HPathExprValue extends ExprValueImpl {

    private String path;

    public HPathExprValue(String path) {
        super(path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}

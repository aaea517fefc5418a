package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * A LET variable: its value is stored on the datum being processed, so it is visible to the
 * functions that follow for this datum only.
 */
public abstract class AbstractLetFunction extends AbstractVariableFunction {

    protected AbstractLetFunction(String variable, ELNode exprNode) {
        super(variable, exprNode);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitLet(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print(buf, "let");
    }
}

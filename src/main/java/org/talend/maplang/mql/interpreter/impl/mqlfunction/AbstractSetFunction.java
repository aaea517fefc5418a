package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * A SET variable: its value is stored as a global variable of the context.
 */
public abstract class AbstractSetFunction extends AbstractVariableFunction {

    protected AbstractSetFunction(String variable, ELNode exprNode) {
        super(variable, exprNode);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitSet(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print(buf, "set");
    }
}

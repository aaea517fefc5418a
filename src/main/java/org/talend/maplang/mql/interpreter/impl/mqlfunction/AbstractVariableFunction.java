package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Base of the functions that give a value to a variable (let, set, with).
 */
public abstract class AbstractVariableFunction extends AbstractMqlFunction {

    private String variable;

    private ELNode exprNode;

    protected AbstractVariableFunction(String variable, ELNode exprNode) {
        this.variable = variable;
        this.exprNode = exprNode;
    }

    public String getVariable() {
        return variable;
    }

    public ELNode getExprNode() {
        return exprNode;
    }

    /**
     * For example, print(buf, "let") writes "let($v,expr)" and then the child chain.
     */
    protected void print(StringBuilder buf, String keyword) {
        if (exprNode != null) {
            print(keyword, buf, variable, exprNode);
        } else {
            print(keyword, buf, variable);
        }
    }
}

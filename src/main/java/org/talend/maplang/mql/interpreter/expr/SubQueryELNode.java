/*
 * Sub-query node of an expression that also holds the MainFunction built for it; MqlELNodeFactory
 * creates it for external nodes whose image equals the sub-query marker of MqlConstants.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.parser.model.BaseQueryELNode;

/**
 * A sub-query inside an expression, with the function built for it.
 */
public class SubQueryELNode extends BaseQueryELNode {

    private MainFunction function;

    public SubQueryELNode(ELNodeType type, String image) {
        super(type, image);
    }

    public MainFunction getFunction() {
        return function;
    }

    public void setFunction(MainFunction function) {
        this.function = function;
    }

    /**
     * A copy keeps the same query node but receives the result of function.copy() rather than the
     * same function instance; a null function stays null in the copy.
     */
    @Override
    protected ELNode selfCopy() {
        SubQueryELNode copy = new SubQueryELNode(getType(), getImage());
        copy.setQueryNode(getQueryNode());
        copy.function = function != null ? function.copy() : null;
        return copy;
    }
}

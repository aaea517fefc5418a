package org.talend.maplang.el.interpreter.api;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * A function that receives its arguments unevaluated, as tree nodes, and evaluates them itself
 * with the given visitor. Its arguments are checked at parse time by validateArguments.
 */
public interface ExtendedExprLangFunction extends ExprLangFunction {

    Object call(ExprEvalVisitor evalVisitor, ELNode... argNodes);

    /**
     * Checks the argument nodes of a call once the expression is parsed.
     *
     * @throws org.talend.maplang.el.parser.DSLException when the arguments are not valid
     */
    void validateArguments(DslContent dslContent, ELNode... argNodes);
}

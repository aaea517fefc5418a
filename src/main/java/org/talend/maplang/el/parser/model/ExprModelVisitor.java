/*
 * Declares a visitor over expression-tree nodes, with one method per node category that returns a
 * caller-chosen result type, plus a setter that supplies the DSL content.
 */
package org.talend.maplang.el.parser.model;

import org.talend.maplang.el.parser.DslContent;

public interface ExprModelVisitor<T> {
    void setDslContent(DslContent dslContent);

    T visitRoot(ELNode node);

    T visitBlock(ELNode node);

    T visitLiteral(ELNode node);

    T visitArray(ELNode node);

    T visitCompOp(ELNode node);

    T visitAddOp(ELNode node);

    T visitMultOp(ELNode node);

    T visitLogicalOp(ELNode node);

    T visitNot(ELNode node);

    T visitHPath(ELNode node);

    T visitVariable(ELNode node);

    T visitFunctionCall(ELNode node);

    T visitAssignment(ELNode node);

    T visitIfThenElse(ELNode node);

    T visitSwitchCases(ELNode node);

    T visitExternal(ELNode node);
}

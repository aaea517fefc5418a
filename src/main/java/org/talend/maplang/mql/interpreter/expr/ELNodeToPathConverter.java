package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;

/**
 * Converts a path-like expression to the H-Path string it designates in the current datum: a
 * plain path, a path whose predicates are evaluated ("a[$i].b" gives "a[2].b"), or a call of a
 * function returning an {@link HPathNode}. Any other expression gives null.
 */
public class ELNodeToPathConverter extends BaseExprModelVisitor<ExprValue> {

    private MqlInterpreterContext interpreterContext;

    private ExprEvalContext exprEvalContext;

    /**
     * @param interpreterContext the interpreter context, used to evaluate predicates and calls
     * @param exprLangContext the expression language context of the interpreter
     */
    public ELNodeToPathConverter(MqlInterpreterContext interpreterContext, ExprLangContext exprLangContext) {
        this.interpreterContext = interpreterContext;
    }

    /**
     * @param exprEvalContext the context (datum) in which predicates and calls are evaluated
     */
    public void setExprEvalContext(ExprEvalContext exprEvalContext) {
        this.exprEvalContext = exprEvalContext;
    }

    @Override
    public ExprValue visitRoot(ELNode rootNode) {
        return rootNode.hasSingleChild() ? rootNode.getFirstChild().accept(this) : null;
    }

    @Override
    public ExprValue visitHPath(ELNode hPathNode) {
        return new HPathExprValue(hPathNode.getImage());
    }

    @Override
    public ExprValue visitExternal(ELNode externalNode) {
        if (externalNode instanceof HPathNodeWithPredicates) {
            // Each predicate is evaluated as a value in the datum and written into the path.
            String path = ((HPathNodeWithPredicates) externalNode).getPath(
                    predicate -> String.valueOf(interpreterContext.evalExpr(predicate, exprEvalContext)));
            return new HPathExprValue(path);
        }
        return null;
    }

    @Override
    public ExprValue visitFunctionCall(ELNode functionNode) {
        Object value = interpreterContext.evalExpr(functionNode, exprEvalContext);
        if (value instanceof HPathNode) {
            return new HPathExprValue(((HPathNode) value).getImage());
        }
        return null;
    }

    @Override
    protected ExprValue getDefaultValue() {
        return null;
    }

    @Override
    protected ExprValue mergeValues(ExprValue value1, ExprValue value2) {
        return null;
    }
}

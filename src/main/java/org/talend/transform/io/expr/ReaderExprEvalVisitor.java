package org.talend.transform.io.expr;

import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.ExprEvalVisitorImpl;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * Evaluates reader expressions. The context store is rebuilt before every evaluation, so an
 * assignment (as in a UTIL expression "$count = $count + 1") is also kept in the variables map,
 * which makes it visible to later evaluations.
 */
public class ReaderExprEvalVisitor extends ExprEvalVisitorImpl {

    private final Map<String, Object> _variables;

    public ReaderExprEvalVisitor(ExprLangContext context, Map<String, Object> variables) {
        super(context);
        _variables = variables;
    }

    @Override
    public ExprValue visitAssignment(ELNode assignNode) {
        ExprValue value = super.visitAssignment(assignNode);
        String target = assignNode.getFirstChild(ELNodeType.HPATH, ELNodeType.VARIABLE).getImage();
        _variables.put(target, value.getValue());
        return value;
    }
}

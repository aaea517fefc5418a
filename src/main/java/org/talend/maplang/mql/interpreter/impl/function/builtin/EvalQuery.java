/*
 * Turns its single argument into query text at run time, parses it and returns the resulting
 * subquery node. The parse result goes through getSubQueryNode, which unwraps a root node to its
 * first child and keeps it only when it is a SubQueryELNode. The context's function builder then
 * compiles that node's query, and a resulting MainFunction is attached to the node. Text that
 * fails to parse, or that does not yield a subquery node, raises a query-language function error
 * with the same message key.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.MqlParserException;
import org.talend.maplang.mql.parser.model.QueryNode;

public class EvalQuery extends AbstractEvalContent {

    public static final String NAME = "evalQuery";
    
    public EvalQuery() {
        super(NAME, 1, "any");
    }

    
    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        ExprValue exprValue = argNode.accept(evalVisitor);
        String query = exprValue.stringValue();
        MqlParser parser = context.getParser();
        ELNode node = null;
        try {
            node = parser.parseQuery(query, getParsingContextUpdater(context));
        } catch (MqlParserException e) {
            throw new QueryLangFunctionException(Messages.getMessage("EvalQueryFunction.invalidGeneratedQuery", query), e);
        }
       
        // A subquery node with no query node is still returned, just without a function attached.
        SubQueryELNode subQueryNode = getSubQueryNode(node);
        if (subQueryNode != null) {
            QueryNode queryNode = subQueryNode.getQueryNode();
            if (queryNode != null) {
                MqlFunctionBuilder mqlFunctionBuilder = context.getMqlFunctionBuilder();

                // The build is given a NullProgressMonitor, so no progress is reported for it.
                MqlSingleFunction subQueryFunc = mqlFunctionBuilder.build(queryNode, new NullProgressMonitor());
                // If the builder returns anything other than a MainFunction, the node is returned
                // with no function set.
                if (subQueryFunc instanceof MainFunction) {
                    MainFunction mainFunc = (MainFunction) subQueryFunc;
                    subQueryNode.setFunction(mainFunc);
                }
            }
        }
        // This check sits after the build block so that a null parse result, or one that is not a
        // subquery, fails with the same message as a parse error but with no cause attached.
        if (subQueryNode == null) {
            throw new QueryLangFunctionException(Messages.getMessage("EvalQueryFunction.invalidGeneratedQuery", query));
        }
        return subQueryNode;
    }

    /**
     * Looks at most one level down: a root node is replaced by its first child, and any other
     * shape, deeper nesting included, yields null.
     */
    private SubQueryELNode getSubQueryNode(ELNode elNode) {
        if (elNode == null) {
            return null;
        }
        ELNode node = elNode;
        if (node.isRoot()) {
            node = node.getFirstChild();
        }
        if (node instanceof SubQueryELNode) {
            return (SubQueryELNode) node;
        }
        return null;
    }
}

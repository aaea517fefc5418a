/*
 * Evaluates its single argument to a string, parses that text as an expression with the parser
 * held by the interpreter context, and returns what the parser produces. A parse failure is
 * rethrown as a query-language function error whose message carries the generated text, with the
 * parser exception as cause.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.MqlParserException;

public class EvalExpr extends AbstractEvalContent {

    public static final String NAME = "evalExpr";

    public EvalExpr() {
        super(NAME, 1, "any");
    }

    
    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        // The argument is evaluated before parsing, so text built at run time, for example by
        // concatenating strings, is what gets parsed.
        ExprValue exprValue = argNode.accept(evalVisitor);
        String expression = exprValue.stringValue();
        MqlParser parser = context.getParser();
        try {
            // The parsing context updater comes from the shared base class and is built from this
            // context; EvalQuery passes it to the parser in the same way.
            return parser.parseExpression(expression, getParsingContextUpdater(context));
        } catch (MqlParserException e) {
            throw new QueryLangFunctionException(Messages.getMessage("EvalExprFunction.invalidGeneratedExpr", expression), e);
        }
    }
}

/*
 * Evaluates function argument nodes with an expression visitor and returns their plain values in
 * argument order. The second helper lets a caller stop early. It evaluates the first argument
 * alone and returns null if that value is missing, leaving the other arguments unevaluated.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.stream.IntStream;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.impl.MissingDatum;

/**
 * query language function utils.
 */
public class QLFuncUtils {

    public static Object[] evaluateArgs(ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        int nbrOfArgs = argNodes.length;
        Object[] args = new Object[nbrOfArgs];
        IntStream.range(0, nbrOfArgs)
                .forEach(i -> args[i] = argNodes[i].accept(evalVisitor).getValue());
        return args;
    }

    public static Object[] evaluateArgsWithFirstArgNotMissing(ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        Object value = argNodes[0].accept(evalVisitor).getValue();
        // A missing first argument is signalled by null, not by an empty array; LeftQLFunc turns
        // that null into the missing marker.
        if (MissingDatum.isMissingValue(value)) {
            return null;
        }
        int nbrOfArgs = argNodes.length;
        Object[] args = new Object[nbrOfArgs];
        args[0] = value;
        IntStream.range(1, nbrOfArgs)
                .forEach(i -> args[i] = argNodes[i].accept(evalVisitor).getValue());
        return args;
    }
}

package org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDefs;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;

/**
 * Runs the root annotations of a script before its main function.
 */
public final class MainFuncAnnotations {

    private MainFuncAnnotations() {
    }

    /**
     * For each annotation of the script, in written order: finds its definition (an unknown name
     * is an error), and if the definition has a {@link MainFuncAnnotationHandler} that needs it,
     * lets the handler prepare the execution.
     *
     * @param input the input of the main function
     * @return the input the main function runs on, as the handlers left it
     */
    public static MqlDatum prepareBeforeExecution(MqlInterpreterContext context, ScriptNode scriptNode,
            MqlDatum input) {
        MqlDatum datum = input;
        for (MqlAnnotationNode annotationNode : scriptNode.getAnnotationNodes()) {
            DsqlAnnotationDef annotationDef = DsqlAnnotationDefs.get(context, annotationNode);
            MainFuncAnnotationHandler handler = annotationDef.getAnnotationHandler(MainFuncAnnotationHandler.class);
            if (handler != null) {
                Map<String, AnnotationParamValue> parameterValues = getParameterValues(context, annotationNode, datum);
                if (handler.needToPrepareBeforeExecution(context, datum, parameterValues)) {
                    datum = handler.prepareBeforeExecution(context, datum, parameterValues);
                }
            }
        }
        return datum;
    }

    /**
     * Parameter names are lower-cased, as the definitions match them whatever their case.
     */
    private static Map<String, AnnotationParamValue> getParameterValues(MqlInterpreterContext context,
            MqlAnnotationNode annotationNode, MqlDatum datum) {
        Map<String, AnnotationParamValue> parameterValues = new HashMap<>();
        for (Map.Entry<String, ELNode> parameter : annotationNode.getParameters().entrySet()) {
            Object value = context.evalExpr(parameter.getValue(), new ExprEvalContext(datum));
            parameterValues.put(parameter.getKey().toLowerCase(Locale.ROOT), new AnnotationParamValue(value));
        }
        return parameterValues;
    }

}

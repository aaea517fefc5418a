/*
 * Gives MainFuncAnnotationHandler a default that never prepares anything, so a subclass overrides
 * only the step it needs.
 */
package org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc;

import java.util.Map;

import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;

/**
 * Handler that does nothing; subclasses override what they need.
 */
public abstract class MainFuncAnnotationAdapter implements MainFuncAnnotationHandler {

    @Override
    public boolean needToPrepareBeforeExecution(MqlInterpreterContext context, MqlDatum input,
            Map<String, AnnotationParamValue> parameterValues) {
        // With false, MainFuncAnnotations skips prepareBeforeExecution for this handler.
        return false;
    }

    @Override
    public MqlDatum prepareBeforeExecution(MqlInterpreterContext context, MqlDatum input,
            Map<String, AnnotationParamValue> parameterValues) {
        // Passes the input through unchanged.
        return input;
    }

}

package org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc;

import java.util.Map;

import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.annotation.AnnotationHandler;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;

/**
 * Handler of a root annotation, called before the main function of the script runs (see
 * {@link MainFuncAnnotations#prepareBeforeExecution}).
 */
public interface MainFuncAnnotationHandler extends AnnotationHandler {

    /**
     * @param parameterValues the evaluated parameters, by lower-cased parameter name
     * @return true if {@link #prepareBeforeExecution} must be called
     */
    boolean needToPrepareBeforeExecution(MqlInterpreterContext context, MqlDatum input,
            Map<String, AnnotationParamValue> parameterValues);

    /**
     * @param parameterValues the evaluated parameters, by lower-cased parameter name
     * @return the input the main function runs on
     */
    MqlDatum prepareBeforeExecution(MqlInterpreterContext context, MqlDatum input,
            Map<String, AnnotationParamValue> parameterValues);

}

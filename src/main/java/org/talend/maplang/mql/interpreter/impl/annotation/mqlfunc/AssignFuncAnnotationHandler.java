package org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc;

import java.util.Map;

import org.talend.maplang.mql.interpreter.annotation.AnnotationHandler;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AssignFunction;
import org.talend.maplang.mql.schema.MqlSchemaField;

/**
 * Handler of an annotation written before a field of a record block, called once the schema field
 * of the assignment is built.
 */
public interface AssignFuncAnnotationHandler extends AnnotationHandler {

    void postMqlSchemaField(InputSchemaContext inputSchemaContext, AssignFunction assignFunction,
            MqlSchemaField mqlSchemaField, Map<String, AnnotationParamValue> parameterValues);

}

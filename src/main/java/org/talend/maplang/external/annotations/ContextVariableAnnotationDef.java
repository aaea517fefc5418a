/*
 * Defines a root-level "contextVariable" annotation taking a name, a value and an optional type.
 * Before the main function runs, its handler stores the value as a global interpreter variable,
 * converting it first when a type is given. The definition creates one handler lazily and returns
 * it only to callers asking for a main-function handler.
 */
package org.talend.maplang.external.annotations;

import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.annotation.AnnotationHandler;
import org.talend.maplang.mql.interpreter.annotation.AnnotationParamValue;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc.MainFuncAnnotationAdapter;
import org.talend.maplang.mql.interpreter.impl.annotation.mqlfunc.MainFuncAnnotationHandler;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;

public class ContextVariableAnnotationDef implements DsqlAnnotationDef {


    public static final String CONTEXT_VARIABLE_ANNOTATIONS_BEGIN = "/* CONTEXT VARIABLE ANNOTATIONS BEGIN */";
    public static final String CONTEXT_VARIABLE_ANNOTATIONS_END = "/* CONTEXT VARIABLE ANNOTATIONS END */";

    public static final String NAME = "contextVariable";
    public static final String NAME_PARAM = "name";
    public static final String VALUE_PARAM = "value";
    public static final String TYPE_PARAM = "type";

    /**
     * isSupportedParameter lowercases the incoming name before comparing, so "Name" or "VALUE"
     * also match these entries.
     */
    public static final String[] PARAMETERS = new String[] {NAME_PARAM, VALUE_PARAM, TYPE_PARAM};

    private ContextVariableAnnotationHandler annotationHandler;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean hasParameters() {
        return true;
    }

    @Override
    public String[] getParameters() {
        return PARAMETERS;
    }

    @Override
    public boolean isSupportedParameter(String name) {
        return (NAME_PARAM.equals(name.toLowerCase())) || (VALUE_PARAM.equals(name.toLowerCase())) || (TYPE_PARAM.equals(name.toLowerCase()));
    }

    /**
     * Only type may be omitted; prepareBeforeExecution reads name and value without checking for
     * their absence.
     */
    @Override
    public boolean isOptional(String parameter) {
        return (TYPE_PARAM.equals(parameter.toLowerCase()));
    }

    @Override
    public boolean isOfType(AnnotationType type) {
        return (type == AnnotationType.ROOT);
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    /**
     * Requests for MainFuncAnnotationHandler or any subtype get the cached handler, created on the
     * first such call; every other handler class gets null.
     */
    @Override public <T extends AnnotationHandler> T getAnnotationHandler(Class<T> handlerClass) {
        if (MainFuncAnnotationHandler.class.isAssignableFrom(handlerClass)) {
            if (this.annotationHandler == null) {
                this.annotationHandler = new ContextVariableAnnotationHandler();
            }
            return (T) annotationHandler;
        } else {
            return null;
        }
    }

    private static class ContextVariableAnnotationHandler extends MainFuncAnnotationAdapter {

        @Override
        public boolean needToPrepareBeforeExecution(MqlInterpreterContext context, MqlDatum input,
                                                    Map<String, AnnotationParamValue> parameterValues) {
            // Always true, so prepareBeforeExecution runs on every execution of the annotated
            // function.
            return true;
        }

        @Override
        public MqlDatum prepareBeforeExecution(MqlInterpreterContext context, MqlDatum input,
                                               Map<String, AnnotationParamValue> parameterValues) {
            AnnotationParamValue nameParamValue = parameterValues.get(NAME_PARAM);
            String name = nameParamValue.getValueAsString(context);
            // The prefix keeps context variables in their own namespace: a name of "region" is
            // stored as "$context_region".
            name = "$context_"+name;

            ExprValueType type = null;
            AnnotationParamValue typeParamValue = parameterValues.get(TYPE_PARAM);
            // Without a type parameter, type stays null and the value is stored unconverted.
            if (typeParamValue != null) {
                String typeLabel = typeParamValue.getValueAsString(context);
                type = ExprValueType.getType(typeLabel);
            }

            AnnotationParamValue valueParamValue = parameterValues.get(VALUE_PARAM);
            // The raw value object is taken here, not its string form, so an untyped value keeps
            // its original class.
            Object value = valueParamValue.getValue();
            if(type!=null) {
                // Conversion wraps the value with the context's factory, then reads it back as the
                // requested type.
                ExprValue exprValue = context.getMqlExprValueFactory().create(value);
                value = exprValue.getValue(type);
            }
            context.storeGlobalVariable(name, value);
            // The input passes through unchanged; the global variable is the only effect.
            return input;
        }


    }

}

/*
 * Describes an annotation named "context" that attaches only to the root, takes one required
 * parameter, name, and may occur at most once. Callers read these rules through the
 * DsqlAnnotationDef methods; no handler object is supplied.
 */
package org.talend.maplang.external.annotations;

import org.talend.maplang.mql.interpreter.annotation.AnnotationHandler;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;

public class ContextAnnotationDef implements DsqlAnnotationDef {

    public static final String CONTEXT_ANNOTATION_BEGIN = "/* CONTEXT ANNOTATION BEGIN */";
    public static final String CONTEXT_ANNOTATION_END = "/* CONTEXT ANNOTATION END */";

    public static final String NAME = "context";
    public static final String NAME_PARAM = "name";
    /**
     * Returned as-is by getParameters, so each call yields this same array.
     */
    public static final String [] PARAMETERS = new String [] { NAME_PARAM };

    @Override
    public <T extends AnnotationHandler> T getAnnotationHandler(final Class<T> handlerClass) {
        // No handler is provided for any requested handler class.
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String[] getParameters() {
        return PARAMETERS;
    }

    @Override
    public boolean hasParameters() {
        return true;
    }

    @Override
    public boolean isOfType(final AnnotationType type) {
        // applies on root annotation only
        return type == AnnotationType.ROOT;
    }

    @Override
    public boolean isOptional(final String parameter) {
        // Every parameter, including name, is mandatory.
        return false;
    }

    @Override
    public boolean isSingleton() {
        // No more than 1 context annotation is allowed
        return true;
    }

    @Override
    public boolean isSupportedParameter(final String parameter) {
        // Matching ignores case: "Name" lowercases to "name" and is accepted; a null parameter
        // throws NullPointerException from toLowerCase.
        return NAME_PARAM.equals(parameter.toLowerCase());
    }

}

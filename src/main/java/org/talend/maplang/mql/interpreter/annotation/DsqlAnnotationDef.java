package org.talend.maplang.mql.interpreter.annotation;

import org.talend.maplang.mql.parser.model.annotations.AnnotationType;

/**
 * Definition of a script annotation "@name(parameter = expression, ...)". Definitions are plug-ins,
 * found with {@link java.util.ServiceLoader} (see {@link DsqlAnnotationDefs}).
 */
public interface DsqlAnnotationDef {

    /**
     * @return the name of the annotation, without the '@'
     */
    String getName();

    /**
     * @return the names of the parameters the annotation takes
     */
    String[] getParameters();

    boolean hasParameters();

    /**
     * @return true if the annotation may be written at the given place
     */
    boolean isOfType(AnnotationType type);

    boolean isOptional(String parameter);

    /**
     * @return true if the annotation may be written only once at its place
     */
    boolean isSingleton();

    boolean isSupportedParameter(String parameter);

    /**
     * @param handlerClass the kind of handler the interpreter asks for
     * @return the handler of that kind, or null if the annotation has none
     */
    <T extends AnnotationHandler> T getAnnotationHandler(Class<T> handlerClass);

}

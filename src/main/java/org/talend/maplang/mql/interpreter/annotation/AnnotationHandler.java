package org.talend.maplang.mql.interpreter.annotation;

/**
 * Marker of the handlers an annotation definition gives to the interpreter, one interface per place
 * where the interpreter asks for them (see {@link DsqlAnnotationDef#getAnnotationHandler(Class)}).
 */
public interface AnnotationHandler {

}

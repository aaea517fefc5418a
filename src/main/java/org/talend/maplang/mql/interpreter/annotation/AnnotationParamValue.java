package org.talend.maplang.mql.interpreter.annotation;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;

/**
 * Value of an annotation parameter: the result of its expression, evaluated once before the
 * handlers are called.
 */
public class AnnotationParamValue {

    private final Object value;

    public AnnotationParamValue(Object value) {
        this.value = value;
    }

    /**
     * @return the value as evaluated (a String, a number, a Boolean, ...), or null
     */
    public Object getValue() {
        return value;
    }

    /**
     * @return the value converted to a string by the expression values of the context
     */
    public String getValueAsString(MqlInterpreterContext context) {
        return context.getMqlExprValueFactory().create(value).stringValue();
    }

}

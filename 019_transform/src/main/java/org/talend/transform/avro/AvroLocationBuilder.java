/*
 * Builds an Avro location path as a stack of step names. Each start* call pushes one step (a root
 * name, a field name or a union alternative index) and each end* call pops the top, so calls must
 * nest like brackets. get() joins the steps bottom to top, each prefixed by "/", so
 * startRoot("R").startField("a").startAlternative(1) gives "/R/a/1".
 */
package org.talend.transform.avro;

import java.util.Stack;

/**
 * Helper for fluent style Avro Json Pointer creation
 */
public class AvroLocationBuilder extends Stack<String> {

    private static final long serialVersionUID = 1L;

    public AvroLocationBuilder startRoot(String rootSchemaName) {
        push(rootSchemaName);
        return this;
    }

    public AvroLocationBuilder endRoot() {
        // Pops whatever is on top without checking its kind; on an empty builder Stack.pop throws
        // EmptyStackException.
        pop();
        return this;
    }

    public AvroLocationBuilder startField(String fieldName) {
        push(fieldName);
        return this;
    }

    public AvroLocationBuilder endField() {
        pop();
        return this;
    }

    public AvroLocationBuilder startAlternative(int alternativeIndex) {
        push(Integer.toString(alternativeIndex));
        return this;
    }

    public AvroLocationBuilder endAlternative() {
        pop();
        return this;
    }

    public String get() {
        StringBuilder sb = new StringBuilder();
        for (String step : this) {
            sb.append("/" + step);
        }
        return sb.toString();
    }

    /**
     * Alias for get()
     */
    @Override
    public String toString() {
        return get();
    }

}

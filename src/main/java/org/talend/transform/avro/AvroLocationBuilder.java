/*
 * Each start call pushes one step and the matching end call pops it, so calls must be paired in
 * nesting order. The end calls don't check which kind of step they remove, and an end on an empty
 * stack throws EmptyStackException. Root "R", field "a" and alternative 1 render as "/R/a/1".
 */
package org.talend.transform.avro;

import java.util.Stack;

/**
 * Stack-like builder of a slash-separated location path made of root, field and alternative steps.
 */
public class AvroLocationBuilder extends Stack<String> {

    private static final long serialVersionUID = 1L;

    public AvroLocationBuilder startRoot(String rootSchemaName) {
        push(rootSchemaName);
        return this;
    }

    public AvroLocationBuilder endRoot() {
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
        // A Stack iterates from bottom to top, so the root comes first. An empty builder returns
        // "".
        for (String step : this) {
            sb.append("/" + step);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return get();
    }

}

/*
 * True when the shared comparison finds the first argument greater than or equal to the second.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

public class GreaterOrEqual extends AbstractCompare {

    public static final String NAME = "greaterOrEqual";

    public GreaterOrEqual() {
        super(NAME);
    }

    @Override
    protected boolean check(int compareResult) {
        return compareResult >= 0;
    }
}

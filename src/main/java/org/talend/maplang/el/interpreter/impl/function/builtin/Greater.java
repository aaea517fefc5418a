/*
 * True when the shared comparison finds the first argument strictly greater than the second.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

public class Greater extends AbstractCompare {

    public static final String NAME = "greater";

    public Greater() {
        super(NAME);
    }

    @Override
    protected boolean check(int compareResult) {
        return compareResult > 0;
    }
}

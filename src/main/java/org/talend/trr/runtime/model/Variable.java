package org.talend.trr.runtime.model;

import java.util.EnumSet;
import java.util.Set;

/**
 * A variable of a rule expression and where it is used. Equality is identity: one instance stands
 * for one use, and uses of the same name are merged by the caller.
 */
public class Variable {

    /**
     * In the condition of an if/switch, or in what the rule computes.
     */
    public enum UseContext {
        CONDITION,
        ACTION
    }

    private final String name;

    private final Set<UseContext> usedIn = EnumSet.noneOf(UseContext.class);

    public Variable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the live set of contexts, which callers may add to
     */
    public Set<UseContext> getUsedIn() {
        return usedIn;
    }

    public Variable usedIn(UseContext useContext) {
        usedIn.add(useContext);
        return this;
    }

    @Override
    public String toString() {
        return "Variable{" + name + ' ' + usedIn + '}';
    }
}

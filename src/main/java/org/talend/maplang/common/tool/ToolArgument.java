package org.talend.maplang.common.tool;

/**
 * A command line argument definition used by {@link AbstractToolConfig}.
 * 
 */
public class ToolArgument {

    /** The name should be defined here without the dash */
    private final String name;
    /** Whether it's necessary to pass a value with the argument */
    private final boolean withValue;
    /** Whether this argument is optional */
    private final boolean optional;

    /**
     * Create an instance. The name should be given without the '-'.
     */
    public ToolArgument(String name, boolean withValue, boolean optional) {
        super();
        // Matched as DASH + name, so a name that already has a dash would need "--" on the command
        // line.
        this.name = name;
        // Selects which set overload receives this argument.
        this.withValue = withValue;
        this.optional = optional;
    }

    public String getName() {
        return name;
    }

    public boolean isWithValue() {
        return withValue;
    }

    public boolean isOptional() {
        return optional;
    }

}

package org.talend.maplang.common.tool;

/**
 * Opinionated command line arguments parser for tool configuration objects.
 * Each argument is given as a dash followed by its name, optionally followed by a value.
 * 
 */
public abstract class AbstractToolConfig {
    
    public static final String DEFAULT_ENCODING = "UTF-8";
    
    public static final String DASH = "-";
    
    private static final String MISSING_ARGUMENT_KEY = "missingArgument";
    private static final String MISSING_ARGUMENT_VALUE_KEY = "missingArgumentValue";

    protected abstract ToolArgument[] getArguments();
    
    /**
     * Set the attribute corresponding to the specified {@link ToolArgument} provided that it has no value.
     * @param argument
     *            The inspected argument
     */
    protected abstract void set(ToolArgument argument);
    
    /**
     * If the specified {@link ToolArgument} comes with a set value, set the attribute corresponding to the argument.
     * @param argument
     *            The inspected argument
     * @param value
     *            The value taken among the arguments
     */
    protected abstract void set(ToolArgument argument, String value);
    
    /**
     * Return a message for the specified key, resolving eventually the given parameters.
     * @param key
     *            The key in the message repository
     * @param params
     *            The eventual parameters to put in the message
     * @return The message with the parameters set
     */
    protected abstract String getMessage(String key, Object... params);
    
    private String getMessageKey(String suffix) {
        // Keys are scoped per subclass, e.g. a subclass named FooConfig looks up
        // "FooConfig.missingArgument".
        return this.getClass().getSimpleName() + "." + suffix;
    }
    
    
    /**
     * Read sequentially the given arguments to extract them with or without values.
     * @param args
     *            The array of arguments provided
     * @throws IllegalArgumentException
     *             whether an argument is missing some value or a mandatory argument is missing
     */
    public void populateArguments(String[] args) {
        // Iterates the declared arguments, not the input, so unknown tokens are ignored and set
        // calls follow the order of getArguments(). With an empty args array, every non-optional
        // argument throws.
        for (ToolArgument argument : getArguments()) {
            String argName = DASH + argument.getName();
            boolean found = false;

            // Matching is an exact, case-sensitive comparison of whole tokens.
            for (int i = 0; i < args.length; i++) {
                if (!argName.equals(args[i])) {
                    continue;
                }
                found = true;
                if (argument.isWithValue()) {
                    // A value must follow and must not start with a dash. A trailing flag, or a
                    // value such as "-5", is reported as missing.
                    if (i >= args.length - 1 || args[i + 1].startsWith(DASH)) {
                        throw new IllegalArgumentException(
                                getMessage(getMessageKey(MISSING_ARGUMENT_VALUE_KEY), argument.getName()));
                    }
                    String argValue = args[i + 1];
                    set(argument, argValue);
                } else {
                    set(argument);
                }
                // Only the first occurrence counts; later duplicates are ignored.
                break;
            }
            // An absent optional argument gets no set call, so its attribute keeps its default.
            if (!found && !argument.isOptional()) {
                throw new IllegalArgumentException(
                        getMessage(getMessageKey(MISSING_ARGUMENT_KEY), argument.getName()));
            }
        }
        // eventually check the consistency of required options after setting
        validate();
    }

    /** by default nothing */
    public void validate() {
    }
}

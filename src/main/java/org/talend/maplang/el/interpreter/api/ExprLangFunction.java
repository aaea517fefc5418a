package org.talend.maplang.el.interpreter.api;

/**
 * A function callable by name from an expression. Implementations are found through
 * {@link java.util.ServiceLoader} and registered under their lower-cased name. Only the name and
 * the call are required; the other members describe the function and have defaults.
 */
public interface ExprLangFunction {

    String getName();

    /**
     * Calls the function on evaluated arguments.
     *
     * @param context the context of the evaluation
     * @param parms the raw argument values
     * @return the raw result
     */
    Object call(ExprLangContext context, Object... parms);

    /**
     * @return the class of the result, or null when the result has several possible classes
     */
    default Class<?> getResultClass() {
        return null;
    }

    /**
     * @return the possible classes of the result, or null when it has a single class
     */
    default Class<?>[] getResultClasses() {
        return null;
    }

    default boolean isSingleClassResult() {
        return true;
    }

    /**
     * @return the category the function is listed under (see {@link DselFunctionCategory}), or null
     */
    default String getDefaultCategory() {
        return null;
    }

    /**
     * @param nbrOfArgs number of arguments of a call
     * @return the type name of each argument for that number of arguments, or null when unknown
     */
    default String[] getArgumentsTypes(int nbrOfArgs) {
        return null;
    }

    /**
     * @return true when an argument of the given type name is accepted at the given position
     */
    default boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        return true;
    }

    /**
     * @return true when the result depends only on the arguments (false for functions reading the
     *         clock or the context)
     */
    default boolean isPureFunction() {
        return true;
    }

    default String getDescription() {
        return null;
    }
}

package org.talend.transform.runtime.common;

/**
 * Interface for executing a map against some form of input data. 
 *
 */
public interface CommonExecutor {

    /**
     * Sets the logging level.
     * @see setLoggingLevel.
     */
    public CommonExecutor setLoggingLevel(LoggingLevel logLvl);

    /**
     * Sets the logging level, as a string value.
     * 
     * @param logLvl as string value, e.g. ERROR, WARNING, INFO, or FINE
     * @return this executor, for call chaining.
     */
    public CommonExecutor setLoggingLevel(String logLvl);

    /**
     * Sets the exception threshold, and non-threshold exceptions will be ignored.
     * 
     * @param exceptThreshold severity threshold
     * @return this executor, for sequential calls
     */
    public CommonExecutor setExceptionThreshold(SeverityLevel exceptThreshold);

    // Cleanup Functions ------------------------------------------------------------------------------------------------------

    public void cleanUp();

    /**
     * Tells whether the engine runs in Eclipse Runtime mode.
     * 
     * @return true if engine is running in Eclipse Runtime mode
     */
    public boolean isEclipseRuntime();

    /**
     * Tells whether the engine runs in Standard Runtime mode.
     * 
     * @return true if engine is running in Standard Runtime mode
     */
    public boolean isStandardRuntime();

    /**
     * Tells whether the engine runs in DSQL Runtime mode.
     * 
     * @return true if engine is running in DSQL Runtime mode
     */
    public boolean isDSQLRuntime();
}

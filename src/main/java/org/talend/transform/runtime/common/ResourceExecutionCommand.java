package org.talend.transform.runtime.common;

import java.util.Map;

/**
 * Describes an object that controls a single execution of a resource.
 * These commands generally specialized for specific contexts (e.g.,
 * local vs. CI). The purpose of these command objects is to isolate
 * contextual dependencies of executions.
 * <p>
 * Implementations of this interface are generally affiliated with an
 * <code>ResourceExecutionContext</code> and an <code>ResourceLocation</code> 
 * from which this command object is generated.
 *
 * @param <T> subtype of this interface
 * @param <V> type of status object holding the results of an execution
 */
public interface ResourceExecutionCommand<T extends ResourceExecutionCommand<T,V>, V extends CommonExecutionStatus> {

    /**
     * Get the properties associated with this object. These properties are interpreted by 
     * subclasses, but a number of standard boolean properties are defined by 
     * {@link ExecutionPropertiesUtils}.
     *
     * @return properties associated with this execution object
     */
    Map<String, Object> getExecutionProperties();

    /**
     * Associate properties with this object. These properties are interpreted by 
     * implementations of this interface, but a number of standard boolean properties 
     * are defined by {@link ExecutionPropertiesUtils}.
     *
     * @param executionProperties properties associated with this execution command
     * @return this object
     */
    T setExecutionProperties(Map<String, Object> executionProperties);

    /**
     * Get whether the underlying <code>ResourceConverterCommand</code> should skip the performance
     * optimization of jumping directly to the <code>PROCESSING</code> stage if the input source is a
     * {@link FlatFileRecord} in the <code>EMBEDDED</code> state. If this method returns true, then 
     * the the <code>PROCESSING</code> will only be entered when the <code>PARSING</code> stage is
     * complete.
     *
     * @see IoBase#PROP_IGNORE_SKIPLINES
     * @return <code>true</code> when <code>EMBEDDED</code> records are not to be considered for 
     *   proceesing immediately. <code>false</code> allows processing of <code>EMBEDDED</code>
     *   records without parsing.
     */
    public boolean ignoreSkipLines();

    /**
     * Boolean indicating whether this execution is allowed to call Java code.
     *
     * @return <code>true</code> iff Java code can be called during execution
     */
    public boolean isAllowJavaCall();

    /**
     * Set a boolean indicating whether this execution is allowed to call Java code.
     *
     * @param allowJavaCall <code>true</code> iff Java code can be called during 
     *   execution
     */
    public void setAllowJavaCall(boolean allowJavaCall);

    /**
     * Get the status object that holds the state of this conversion.
     *
     * @return current conversion status object
     */
    public V getExecutionStatus();

    /**
     * Associate a status object that holds the state of this conversion.
     *
     * @param executionStatus conversion status object
     * @return this object
     */
    public T setExecutionStatus(V executionStatus);

    /**
     * Locator to the resource being invoked. This locator will usually
     * point to a model stored in Talend, for those transforms modeled
     * in such a manner.
     *
     * @return locator to resource to be invoked of this resource
     */
    public ResourceLocation getResourceLocation();

}

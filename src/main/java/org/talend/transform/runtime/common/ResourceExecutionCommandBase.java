package org.talend.transform.runtime.common;

import java.util.Map;

/**
 * Abstract base class for {@link ResourceExecutionCommand} providing basic functionality and implementing common
 * logic. Like the interface, this class is typed on its own subtype and the respective subtype of 
 * {@link CommonExecutionStatus} for correctness and to support method-chaining.
 * </p>
 *
 * @param <T> subtype of this command
 * @param <V> subtype of <code>CommonExecutionStatus</code> suitable for the resource invocation context
 */
public abstract class ResourceExecutionCommandBase<T extends ResourceExecutionCommand<T,V>, V extends CommonExecutionStatus>
    implements ResourceExecutionCommand<T,V> {

    /**
     * Null until setExecutionProperties is called; the given map is stored by reference, not
     * copied.
     */
    private Map<String, Object> _executionProperties;

    /**
      * {@inheritDoc}
      */
    @Override
    public Map<String, Object> getExecutionProperties() {

        return _executionProperties;
    }

    /**
      * {@inheritDoc}
      */
    @SuppressWarnings("unchecked")
    @Override  
    public T setExecutionProperties(Map<String, Object> executionProperties) {

        _executionProperties = executionProperties;
        return self();
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public boolean ignoreSkipLines() {

        // ignoreSkipLines and isAllowJavaCall read through getExecutionProperties, so a subclass
        // overriding that getter changes what they see. setAllowJavaCall passes the field itself.
        return ExecutionPropertiesUtils.ignoreSkipLines(getExecutionProperties());
    }
    
    /**
      * {@inheritDoc}
      */
    @Override
    public boolean isAllowJavaCall() {

        return ExecutionPropertiesUtils.isAllowJavaCall(getExecutionProperties());
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public void setAllowJavaCall(boolean allowJavaCall) {

        ExecutionPropertiesUtils.setAllowJavaCall(_executionProperties, allowJavaCall);
    }

    /**
      * Get this object typed as its own subtype, for method-chaining.
      *
      * @return this object
      */
    @SuppressWarnings("unchecked")
    protected abstract T self();

}

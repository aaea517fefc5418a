package org.talend.transform.runtime.common;

/**
 * Receives the Java object produced by a map whose result is an object.
 */
public interface MapExecutorCallback {

    /**
     * Called once the map has produced its object output.
     *
     * @param objectResult output object of the map
     */
    public void setResult(Object objectResult);
}

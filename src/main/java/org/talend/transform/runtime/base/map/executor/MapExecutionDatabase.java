package org.talend.transform.runtime.base.map.executor;

/**
 * Database access of a map run. The runtime context of a standard map only holds and returns it
 * (MapExecutionRuntimeContextImpl.getMapExecutionDatabase); nothing sets one yet, so no operation
 * is declared.
 */
public interface MapExecutionDatabase {

}

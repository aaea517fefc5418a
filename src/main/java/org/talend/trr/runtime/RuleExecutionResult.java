package org.talend.trr.runtime;

import java.util.List;

/**
 * Represent the result of a RuleExecution.
 *
 * <p>
 * This could be a classic object that has accumulated data of the multiple execution over the rule. To be Threadsafe,
 * methods SHOULD be synchronized.
 *
 * @see RuleExecution
 *
 * @param <T> The aggregated result objet.
 */
public interface RuleExecutionResult<T> {

    /**
     * The accumulation of results, mapping how the execution have been done.
     * 
     * @return the list of results.
     */
    List<T> getResults();

    /**
     * The aggregated results.
     * 
     * @return the aggregated results.
     */
    T aggregateResults();
}

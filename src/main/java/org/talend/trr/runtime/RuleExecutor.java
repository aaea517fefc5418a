package org.talend.trr.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.talend.trr.runtime.exception.RuleExecutionException;
import org.talend.trr.runtime.model.DataType;
import org.talend.trr.runtime.model.Parameter;

/**
 * The class to execute code on the RuleExecutions given by RuleGenerator. Data can be streamed to the executions thru
 * the commands.
 *
 * @param <T> the rule execution type which is process by this executor.
 * @param <U> the result type accumulator. Could be the one that the execution can create
 * @param <V> the data accumulator object.
 */
@SuppressWarnings("unchecked")
public abstract class RuleExecutor<T extends RuleExecution, U extends RuleExecutionResult, V>
        implements RuleExecutionResultProvider<U, V> {

    /**
     * The executions that this executor can handle.
     */
    protected final List<T> executions = new ArrayList<>();

    /**
     * @return the list of executions of the current executor.
     */
    public List<T> getExecutions() {
        // The live list is returned. Changing it changes which executions execute() runs.
        return executions;
    }

    /**
     * Initialise the RuleExecutor completely with the columns of the CSV table.
     * 
     * @param columnNames name of the columns in the real data
     * @param parameters the list of parameters of the rule (columns and constants) in this executor
     * @param types types of the columns
     * @throws RuleExecutionException when parameters is not matching the columns given
     */
    public abstract void init(List<String> columnNames, List<List<Parameter>> parameters, Map<String, DataType> types)
            throws RuleExecutionException;

    /**
     * Initialise the RuleExecutor completely with the columns of the CSV table.
     * 
     * @param columnNames name of the columns in the real data
     * @param parameters the list of parameters of the rule (columns and constants) in this executor
     * @throws RuleExecutionException when parameters is not matching the columns given
     */
    public void init(List<String> columnNames, List<List<Parameter>> parameters) throws RuleExecutionException {
        // Delegates with an empty type map.
        this.init(columnNames, parameters, Collections.emptyMap());
    }

    /**
     * Execute the data in every underlying rule.
     * 
     * @param data the data to execute in this line
     * @return true if every execution returned true, false otherwise.
     */
    public boolean execute(Object... data) {
        // With no executions, every line counts as valid.
        boolean result = true;
        for (RuleExecution<?> execution : executions) {
            // The non-short-circuit & makes every execution see the line after an earlier one
            // returned false. With && the later executions would skip the line and accumulate no
            // result for it.
            result = result & execution.execute(data); // NOSONAR want to use bitwise operator
        }
        return result;
    }

    /**
     * the cleaning of the executor.
     */
    public abstract void end();
}

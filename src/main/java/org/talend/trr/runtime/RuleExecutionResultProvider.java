package org.talend.trr.runtime;

import java.util.List;

/**
 * Provide access to the results of the executions.
 *
 * @param <T> accumulator object which is returned
 * @param <U> the object type given by the result {@link RuleExecutionResult#getResults()}. Could be the same than the
 *        accumulator.
 */
public interface RuleExecutionResultProvider<T extends RuleExecutionResult, U> {

    /**
     * Grouped by rule (order not guaranteed).
     * @return the list of results.
     */
    List<T> getResults();

    /**
     * Filtering by column.
     *
     * @param column the number of the column starting at 0
     * @return the result for this specific column
     */
    T getResultsByColumn(int column);

    /**
     * Grouped by column.
     * 
     * @param column the number of the column starting at 0.
     * @param ruleId the rule number starting from 0.
     * 
     * @return the result for this specific column
     */
    T getResultsByColumn(int column, int ruleId);

    /**
     * Filtering by column. Will use {@link RuleExecution#getColumnIndex(String)}.
     *
     * @param columnName the name of the column
     * @return the result for this specific column
     */
    T getResultsByColumn(String columnName);

    /**
     * Grouped by column.
     * 
     * @param columnName the name of the column.
     * @param ruleId the rule number starting from 0.
     * 
     * @return the result for this specific column.
     */
    T getResultsByColumn(String columnName, int ruleId);

    /**
     * Filtering by line in the CSV file.
     *
     * @param line the line number starting at 0
     * @return the result for this specific line
     */
    U getResultsByLine(int line);

    /**
     * Filtering by rule.
     *
     * @param ruleNumber the rule number starting from 0
     * @return the result for this specific rule
     */
    T getResultsByRule(int ruleNumber);

    /**
     * Filtering by cell. This will use de columnName.
     * <p>
     * Line and columnId are zero based.
     *
     * @param columnId the column id
     * @param ruleId the rule id
     * @param line the line number
     * @return the result of this specific cell
     */
    U getResultsByCell(int columnId, int ruleId, int line);

    /**
     * Filtering by cell, over all rules.
     *
     * @param columnNumber the columnNumber
     * @param line the line number
     * @return the result of this specific cell
     */
    U getResultsByCell(int columnNumber, int line);

    /**
     * Filtering by cell. This will use de columnName.
     *
     * @param columnName the column name number
     * @param ruleNumber the rule number
     * @param line the line number
     * @return the result of this specific cell
     */
    U getResultsByCell(String columnName, int ruleNumber, int line);
}

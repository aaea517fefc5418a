/*
 * Runs a list of validation rules over data rows and then slices their stored results by column,
 * line, rule or cell. The constructor makes one execution per rule. init passes each execution its
 * own parameter list and resets the row counter, execute counts each row before delegating, and
 * end collects every execution's results. The column and cell queries walk as many lines as
 * execute was called since init, while the line and rule queries read each execution's results
 * directly.
 */
package org.talend.trr.runtime.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.trr.runtime.Rule;
import org.talend.trr.runtime.RuleExecutor;
import org.talend.trr.runtime.exception.RuleExecutionException;
import org.talend.trr.runtime.model.DataType;
import org.talend.trr.runtime.model.Parameter;
import org.talend.trr.runtime.model.Variable;
import org.talend.trr.runtime.util.VariableUtils;

public class ValidationRuleExecutor
        extends
        RuleExecutor<ValidationRuleExecution, ValidationRuleExecutionResult, ValidationResult> {

    private final List<ValidationRuleExecutionResult> results = new ArrayList<>();

    /**
     * Set by init and used to map a column number to its name.
     */
    private List<String> columnNames;

    /**
     * Rows given to execute since the last init; this sets how many entries a column query
     * returns.
     */
    private int nbLines;

    public ValidationRuleExecutor(List<Rule> rules, DictionarySnapshot dictionarySnapshot)
            throws RuleExecutionException {
        // Rule order is kept, so a rule's position in this list is the ruleIndex used by the
        // queries.
        for (Rule rule : rules) {
            executions.add(new ValidationRuleExecution(rule, dictionarySnapshot));
        }
    }

    @Override
    public void init(List<String> columnNames, List<List<Parameter>> parameters,
            Map<String, DataType> types) throws RuleExecutionException {
        this.columnNames = columnNames;
        this.nbLines = 0;
        // Parameter lists match executions by position: parameters.get(i) configures the i-th
        // rule.
        for (int i = 0; i < parameters.size(); i++) {
            executions.get(i).init(columnNames, parameters.get(i), types);
        }
    }

    @Override
    public boolean execute(Object... data) {
        nbLines++;
        return super.execute(data);
    }

    @Override
    public void end() {
        executions.forEach(execution -> this.results.add(execution.getResults()));
    }

    @Override
    public List<ValidationRuleExecutionResult> getResults() {
        return this.results;
    }

    @Override
    public ValidationRuleExecutionResult getResultsByColumn(int columnNumber) {
        return getResultsByColumn(this.columnNames.get(columnNumber));
    }

    @Override
    public ValidationRuleExecutionResult getResultsByColumn(int columnNumber, int ruleIndex) {
        return getResultsByColumn(this.columnNames.get(columnNumber), ruleIndex);
    }

    @Override
    public ValidationRuleExecutionResult getResultsByColumn(String columnName) {
        return getResultsByColumn(columnName, i -> true);
    }

    @Override
    public ValidationRuleExecutionResult getResultsByColumn(String columnName, int ruleIndex) {
        return getResultsByColumn(columnName, i -> i == ruleIndex);
    }

    private ValidationRuleExecutionResult getResultsByColumn(String columnName,
            IntPredicate filterRule) {
        // Builds one aggregated result per line. A rule's result for a line counts only if the
        // rule has a parameter whose value is the column name and whose name is one of its ACTION
        // variables. Example: with 3 lines and two rules where only rule 1 uses column email in
        // its action, each of the 3 entries aggregates rule 1's result alone.
        final ValidationRuleExecutionResult columnResult = new ValidationRuleExecutionResult();
        IntStream.range(0, nbLines).forEach(i -> {
            final ValidationRuleExecutionResult lineResults = new ValidationRuleExecutionResult();
            IntStream.range(0, executions.size()).filter(filterRule).mapToObj(executions::get)
                    .forEach(execution -> {
                        Set<String> validationVars = VariableUtils.getVars(
                                execution.getVariables(), Variable.UseContext.ACTION);
                        ValidationRuleExecutionResult ruleResults = execution.getResults();
                        List<ValidationResult> lineValidationResults = ruleResults.getResults();
                        // A rule holding fewer results than the line counter adds nothing for the
                        // later lines.
                        if (i < lineValidationResults.size()) {
                            // get the parameter and check if it's really used
                            Optional<Parameter> param =
                                    execution.findColumnParameterByValue(columnName);
                            if (param.isPresent() && validationVars.contains(param.get().getName())) {
                                lineResults.addResult(lineValidationResults.get(i));
                            }
                        }
                    });
            // Added even when nothing matched, so line i always sits at index i of the column
            // result.
            columnResult.addResult(lineResults.aggregateResults());
        });
        return columnResult;
    }

    @Override
    public ValidationResult getResultsByLine(int lineNumber) {
        // Merges every rule's result at this line, whatever columns the rules use.
        final ValidationRuleExecutionResult lineResult = new ValidationRuleExecutionResult();
        for (ValidationRuleExecution execution : executions) {
            ValidationRuleExecutionResult ruleResults = execution.getResults();
            List<ValidationResult> lineValidationResults = ruleResults.getResults();
            if (lineNumber < lineValidationResults.size()) {
                lineResult.addResult(lineValidationResults.get(lineNumber));
            }
        }
        return lineResult.aggregateResults();
    }

    @Override
    public ValidationRuleExecutionResult getResultsByRule(int ruleIndex) {
        // An index past the last rule yields null instead of an exception.
        if (ruleIndex < executions.size()) {
            return executions.get(ruleIndex).getResults();
        }
        return null;
    }

    @Override
    public ValidationResult getResultsByCell(int columnNumber, int lineNumber) {
        // Builds the whole column to pick one line, so a lineNumber of nbLines or more throws
        // IndexOutOfBoundsException.
        final ValidationRuleExecutionResult columnResult = getResultsByColumn(columnNumber);
        return columnResult.getResults().get(lineNumber);
    }

    @Override
    public ValidationResult getResultsByCell(int columnNumber, int ruleIndex, int lineNumber) {
        final ValidationRuleExecutionResult columnResult = getResultsByColumn(columnNumber,
                ruleIndex);
        return columnResult.getResults().get(lineNumber);
    }

    @Override
    public ValidationResult getResultsByCell(String columnName, int ruleIndex, int lineNumber) {
        final ValidationRuleExecutionResult columnResult = getResultsByColumn(columnName, ruleIndex);
        return columnResult.getResults().get(lineNumber);
    }

}

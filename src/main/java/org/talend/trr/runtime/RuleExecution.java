package org.talend.trr.runtime;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.maplang.el.interpreter.api.ExprInterpreter;
import org.talend.maplang.el.interpreter.api.ExprInterpreterFactory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.parser.ExprLangException;
import org.talend.trr.runtime.exception.RuleExecutionException;
import org.talend.trr.runtime.function.OverriddenFunctionClassLoader;
import org.talend.trr.runtime.model.DataType;
import org.talend.trr.runtime.model.Parameter;
import org.talend.trr.runtime.model.Variable;
import org.talend.trr.runtime.service.RuleChecker;
import org.talend.trr.runtime.service.RuleProvider;
import org.talend.trr.runtime.util.VariableUtils;
import org.talend.tsd.maven.connector.maven.exception.MavenResolutionException;

/**
 * Represent an execution of a rule, everything except the data given to the rule.
 * <p>
 * Contains the checks done prior the rule execution and the data accumulation.
 *
 * @param <T> The result accumulator object
 */
public abstract class RuleExecution<T extends RuleExecutionResult> {

    /**
     * The Rule object
     */
    protected Rule rule;

    /**
     * the snapshot used for the execution
     */
    protected final DictionarySnapshot dictionarySnapshot;

    /**
     * The object that can interpret and execute the MapLang expression with the input data
     */
    protected ExprInterpreter interpreter;

    /**
     * The variables of this rule (extract from the expression)
     */
    protected Map<String, Variable> variables;

    /**
     * The parameters object that contains how columns data are mapped to the variables
     */
    protected List<Parameter> parameters;

    /**
     * Reference of the columns in a CSV scope
     */
    protected List<String> columnNames;

    /**
     * Data types of the columns in a CSV scope
     */
    @SuppressWarnings("unused")
    protected Map<String, DataType> types;

    /**
     * Only stored and returned by getTenantId. The non-deprecated constructors set it to "".
     */
    @Deprecated
    private String tenantId;

    /**
     * Important! Can throw an exception if the rule is not viable!
     * 
     * @param ruleProvider the provider to retrieve the rule.
     * @param ruleId the ruleId to execute.
     * @param ruleVersion the ruleversion to execute.
     * @param dictionarySnapshot the snapshot to execute the rule.
     * @throws RuleExecutionException in case rule not viable.
     */
    public RuleExecution(RuleProvider ruleProvider, UUID ruleId, Long ruleVersion,
            DictionarySnapshot dictionarySnapshot) throws RuleExecutionException {
        // Delegates with an empty tenant id.
        this("", ruleProvider, ruleId, ruleVersion, dictionarySnapshot);
    }

    /**
     * Important! Can throw an exception if the rule is not viable!
     * 
     * @param rule the rule which will be executed.
     * @param dictionarySnapshot the snapshot to execute the rule.
     * @throws RuleExecutionException in case rule not viable.
     */
    public RuleExecution(Rule rule, DictionarySnapshot dictionarySnapshot) throws RuleExecutionException {
        this("", rule, dictionarySnapshot);
    }

    /**
     * Important! Can throw an exception if the rule is not viable!
     * @deprecated use {@link #RuleExecution(RuleProvider, UUID, Long, DictionarySnapshot)} instead.
     * @param tenantId the tenant provided to retrieve the rule.
     * @param ruleProvider the provider to retrieve the rule.
     * @param ruleId the ruleId to execute.
     * @param ruleVersion the ruleversion to execute.
     * @param dictionarySnapshot the snapshot to execute the rule.
     * @throws RuleExecutionException in case rule not viable.
     */
    @Deprecated
    public RuleExecution(String tenantId, RuleProvider ruleProvider, UUID ruleId, Long ruleVersion,
            DictionarySnapshot dictionarySnapshot) throws RuleExecutionException {

        // A Maven resolution failure or an absent rule aborts construction with
        // RuleExecutionException.
        this.rule = loadRule(ruleProvider, ruleId, ruleVersion);

        this.dictionarySnapshot = dictionarySnapshot;

        initRule(tenantId, rule);
    }

    /**
     * Important! Can throw an exception if the rule is not viable!
     * @deprecated use {@link #RuleExecution(Rule, DictionarySnapshot)} instead.
     * 
     * @param tenantId tenant which is provided to execute the rule.
     * @param rule rule which will be executed.
     * @param dictionarySnapshot the snapshot to execute the rule.
     * @throws RuleExecutionException in case rule not viable.
     */
    @Deprecated
    public RuleExecution(String tenantId, Rule rule, DictionarySnapshot dictionarySnapshot) throws RuleExecutionException {
        // The snapshot must be assigned before initRule, which passes it to
        // RuleChecker.checkIfViable.
        this.dictionarySnapshot = dictionarySnapshot;
        initRule(tenantId, rule);
    }

    /**
     * Order matters: the viability check comes first, then parsing, then the interpreter. A rule
     * rejected by the check is never parsed.
     */
    private void initRule(String tenantId, Rule rule) throws RuleExecutionException {
        this.tenantId = tenantId;
        this.rule = rule;

        // check if the rule is viable with the version of the snapshot provided.
        RuleChecker.checkIfViable(rule, dictionarySnapshot);

        String expression = rule.getAdvancedExpression();
        try {
            this.variables = VariableUtils.extractVariables(expression);
        } catch (ExprLangException e) {
            // Parse errors are rethrown with the expression text, so callers see which rule
            // failed.
            throw new RuleExecutionException("Parsing error for the expression: " + expression, e);
        }

        // The interpreter gets its own context with the same extensions class loader that
        // VariableHelper uses for parsing.
        ExprLangContext context = new ExprLangContext();
        context.setExtensionsClassLoader(new OverriddenFunctionClassLoader());
        this.interpreter = ExprInterpreterFactory.create(context);
    }

    /**
     * @return the current rule.
     */
    public Rule getRule() {
        return rule;
    }

    /**
     * @return the variables used in the rule definition.
     */
    public Map<String, Variable> getVariables() {
        // Returned without a copy.
        return variables;
    }

    /**
     * @return the list of parameters (columns or constants)
     */
    public List<Parameter> getParameters() {
        // Throws NullPointerException until init has set parameters.
        return Collections.unmodifiableList(parameters);
    }

    /**
     * Execute the rule on the provided data. Matching validation or transformation rules.
     *
     * @param data the data to provide dynamic to the rule (the number of data should match the amount of columns
     * asked)
     * @return true if the data is valid, false otherwise
     */
    public abstract boolean execute(Object... data);

    /**
     * @return the accumulator
     */
    public abstract T getResults();

    /**
     * Initialise the Rule completely with the columns of the CSV table.
     *
     * @param columnNames ordered columns names, used to resolve index
     * @param parameters parameters object to match column to variables names
     * @param types data types of the columns
     * @throws RuleExecutionException when parameters contains some missing columns or other errors
     */
    public void init(List<String> columnNames, List<Parameter> parameters, Map<String, DataType> types)
            throws RuleExecutionException {

        // All three are kept by reference, so later changes made by the caller show through here.
        this.columnNames = columnNames;
        this.parameters = parameters;
        this.types = types;
    }

    /**
     * @param columnName correcly named column
     * @return the index of the column in the list of column where the specified column is in
     */
    public int getColumnIndex(String columnName) {
        // Returns -1 for an unknown column. Throws NullPointerException before init.
        return columnNames.indexOf(columnName);
    }

    /**
     * Returns the right parameter for an arbitrary column.
     * Parameter names are required in case of a combined rule (multi-semantic semantic tag rules).
     * 
     * @param columnName The name of the column to look for.
     * @return The parameter if found, {@link Optional#empty()} otherwise.
     * @deprecated Use {@link #findColumnParameterByValue(String)} or {@link #findColumnParameterByName(String)} instead
     */
    @Deprecated
    public Optional<Parameter> getVarName(String columnName) {
        return findColumnParameterByValue(columnName);
    }

    /**
     * Retrieves a column Parameter from its value, aka the column it is attached to.
     * 
     * @param value The value to search.
     * @return An optional containing the search result, {@link Optional#empty()} otherwise.
     */
    public Optional<Parameter> findColumnParameterByValue(String value) {
        // Returns the first match in parameter order and skips constants. A column parameter with
        // a null value throws NullPointerException.
        return parameters.stream().filter(param -> param.isColumn() && param.getValue().equals(value)).findFirst();
    }

    /**
     * Retrieves a column Parameter from its parameter name, aka the variable it represents in the execution.
     * 
     * @param name The variable name to search.
     * @return An optional containing the search result, {@link Optional#empty()} otherwise.
     */
    public Optional<Parameter> findColumnParameterByName(String name) {
        // Returns the first match in parameter order and skips constants. A column parameter with
        // a null name throws NullPointerException.
        return parameters.stream().filter(param -> param.isColumn() && param.getName().equals(name)).findFirst();
    }

    private Rule loadRule(RuleProvider ruleProvider, UUID ruleId, Long version) throws RuleExecutionException {
        Optional<Rule> maybeFoundRule;
        try {
            maybeFoundRule = ruleProvider.getRule(ruleId, version);
        } catch (MavenResolutionException mavenResolutionException) {
            throw new RuleExecutionException("Impossible to retrieve rule with the current version",
                    mavenResolutionException);
        }
        // An empty result is reported as "Rule not found", separately from resolution failures.
        return maybeFoundRule.orElseThrow(() -> new RuleExecutionException("Rule not found"));
    }
    
    /**
     * @deprecated this method is not used anymore and will be removed. You should maintain your tenantId yourself from
     * now on.
     * @return the tenantId.
     */
    @Deprecated
    public String getTenantId() {
        // Returns "" for instances built through the non-deprecated constructors.
        return tenantId;
    }
}

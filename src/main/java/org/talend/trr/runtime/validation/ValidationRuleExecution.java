/*
 * Runs one validation rule row by row. init checks that the expression's variables match the
 * parameters one to one. It then parses the expression and picks a converter for each variable
 * mapped to a typed column. If the expression mentions isOfType, it also checks that every
 * referenced semantic type exists in the dictionary. Each execute call stores the parameter values
 * for one row in the inherited interpreter, evaluates the expression and appends one
 * ValidationResult to the shared result object. init must run before execute, and a new init
 * clears earlier results and converters.
 */
package org.talend.trr.runtime.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.dataquality.semantic.model.DQCategory;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.maplang.el.interpreter.api.ExprInterpreterException;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.parser.ExprLangException;
import org.talend.maplang.el.parser.ExprParser;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.hpath.HPathStore;
import org.talend.trr.common.utils.VariableHelper;
import org.talend.trr.runtime.Rule;
import org.talend.trr.runtime.RuleExecution;
import org.talend.trr.runtime.converter.ConverterProvider;
import org.talend.trr.runtime.converter.UnableToConvertException;
import org.talend.trr.runtime.exception.DQCategoryNotFoundException;
import org.talend.trr.runtime.exception.RuleExecutionException;
import org.talend.trr.runtime.function.FunctionException;
import org.talend.trr.runtime.model.DataType;
import org.talend.trr.runtime.model.NativeType;
import org.talend.trr.runtime.model.Parameter;
import org.talend.trr.runtime.service.RuleChecker;
import org.talend.trr.runtime.service.RuleProvider;
import org.talend.trr.runtime.util.SemanticTypeUtils;

/**
 * Execute a validation rule for the given dataframe type, provider and rule.
 */
public class ValidationRuleExecution extends RuleExecution<ValidationRuleExecutionResult> {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Gets one entry per execute call; init empties it and getResults hands out this same
     * instance.
     */
    private final ValidationRuleExecutionResult executionResult;
    /**
     * Variable name to converter provider, chosen from the DataType of the column mapped to that
     * variable. Literal parameters and untyped columns get no entry, so their values reach the
     * interpreter unconverted.
     */
    private final Map<String, ConverterProvider> varConverters;

    /**
     * Each constructor passes its arguments to the base class and starts with an empty result and
     * no converters.
     */
    public ValidationRuleExecution(RuleProvider ruleProvider, UUID ruleId, Long version, DictionarySnapshot dictionarySnapshot)
            throws RuleExecutionException {
        super(ruleProvider, ruleId, version, dictionarySnapshot);
        executionResult = new ValidationRuleExecutionResult();
        varConverters = new HashMap<>();
    }

    public ValidationRuleExecution(Rule rule, DictionarySnapshot dictionarySnapshot) throws RuleExecutionException {
        super(rule, dictionarySnapshot);
        executionResult = new ValidationRuleExecutionResult();
        varConverters = new HashMap<>();
    }

    @Deprecated
    public ValidationRuleExecution(String tenantId, RuleProvider ruleProvider, UUID ruleId, Long ruleVersion, DictionarySnapshot dictionarySnapshot)
            throws RuleExecutionException {
        super(tenantId, ruleProvider, ruleId, ruleVersion, dictionarySnapshot);
        executionResult = new ValidationRuleExecutionResult();
        varConverters = new HashMap<>();
    }
    @Deprecated
    public ValidationRuleExecution(String tenantId, Rule rule, DictionarySnapshot dictionarySnapshot) throws RuleExecutionException {
        super(tenantId, rule, dictionarySnapshot);
        executionResult = new ValidationRuleExecutionResult();
        varConverters = new HashMap<>();
    }

    @Override
    public void init(List<String> columnNames, List<Parameter> parameters, Map<String, DataType> types) throws RuleExecutionException {
        // The base init runs first, then earlier results are cleared so a reused execution starts
        // from zero.
        super.init(columnNames, parameters, types);
        executionResult.init();

        // Fails before any parsing when names don't pair up; for example, an expression using a
        // and b with parameters naming only a gives MISSING_MAPPED_VARIABLE wrapped in a
        // RuleExecutionException.
        RuleChecker.areVariablesCorrectlySet(variables.keySet(), parameters)
                .onErrorThrow(result -> new RuleExecutionException("Variables not correctly set: " + result));

        try {
            final String expression = rule.getAdvancedExpression();
            final ExprParser parser = VariableHelper.initializeParser();
            final ELNode root = parser.parse(expression);
            // Cleared because findConverters keeps the first converter already present for a name,
            // so stale entries from an earlier init would win.
            varConverters.clear();
            findConverters(root);
            // Plain substring test, so any occurrence of the text triggers the dictionary check.
            if (expression.contains("isOfType")) {
                initAnalyzer(expression, parameters);
            }
        } catch (ExprLangException e) {
            throw new RuleExecutionException("Expression parsing error: " + e.getMessage(), e);
        }
    }

    /**
     * Execute the rule interpreter.
     *
     * @param data array with columns data
     */
    @Override
    public boolean execute(Object... data) {
        try {
            // Values are stored before each evaluation so the interpreter sees the current row
            // rather than the previous one.
            storeVariables(data);
            interpreter.setExpression(rule.getAdvancedExpression());
            final Object evalResult = interpreter.eval();

            // A null result gives NOT_APPLICABLE, true gives VALID and false gives INVALID; a
            // non-Boolean result makes the cast throw ClassCastException, which is caught below as
            // NOT_EXECUTABLE.
            if (evalResult == null) {
                // If interpretation ended correctly but did not return anything
                executionResult.addResult(ValidationResult.NOT_APPLICABLE);
            } else if ((boolean) evalResult) {
                // If interpretation ended correctly and returned 'true'
                executionResult.addResult(ValidationResult.VALID);
            } else {
                // If interpretation ended correctly and returned 'false'
                executionResult.addResult(ValidationResult.INVALID);
            }
            // true means a VALID, INVALID or NOT_APPLICABLE result was recorded; false means
            // NOT_EXECUTABLE was recorded.
            return true;
        } catch (ExprInterpreterException | ExprLangException | ExprValueException | FunctionException
                | ArithmeticException
                | NumberFormatException
                | ClassCastException e) {
            // Expected evaluation failures are logged quietly and counted as NOT_EXECUTABLE, so
            // one bad row does not stop the run.
            log.info("Expression evaluation error: {}", e.getMessage());
            log.debug(e.getMessage(), e);
            // If interpretation did not end correctly
            executionResult.addResult(ValidationResult.NOT_EXECUTABLE);
            return false;
        } catch (DQCategoryNotFoundException notFoundException) {
            // Thrown when semantic types are not found
            throw notFoundException;
        } catch (Exception e) {
            // DQCategoryNotFoundException is caught before this handler and rethrown, so a missing
            // semantic type aborts the run instead of being counted; any other exception,
            // including a short data array, becomes NOT_EXECUTABLE.
            log.error("Unexpected expression evaluation error", e);
            // If interpretation did not end correctly
            executionResult.addResult(ValidationResult.NOT_EXECUTABLE);
            return false;
        }
    }

    /**
     * For a column parameter the value names a column, which is resolved to an index in data;
     * otherwise the value itself is stored. For example, parameter x mapped to column age takes
     * the age entry of the row.
     */
    private void storeVariables(final Object... data) {
        parameters.forEach(parameter -> {
            final Object variable;
            if (parameter.isColumn()) {
                variable = data[getColumnIndex(parameter.getValue())];
            } else {
                variable = parameter.getValue();
            }
            if (variable != null && varConverters.containsKey(parameter.getName())) {
                final ConverterProvider converterProvider = varConverters.get(parameter.getName());
                if (converterProvider != null && converterProvider.contains(variable.getClass())) {
                    try {
                        interpreter.storeValue(parameter.getName(), converterProvider.get(variable.getClass()).convert(variable));
                        // Leaves only this parameter's lambda, skipping the raw store below.
                        return;
                    } catch (UnableToConvertException e) {
                        log.debug(String.format("Cannot convert %s to %s", variable, types.get(parameter.getValue()).getType()), e);
                    }
                }
            }
            // Reached for null values, variables without a converter, classes the converter
            // doesn't handle, and failed conversions.
            interpreter.storeValue(parameter.getName(), variable);
        });
    }

    /**
     * Uses only the first column parameter with that name; a literal parameter or an untyped
     * column gives null.
     */
    private DataType findType(String varName, List<Parameter> parameters, Map<String, DataType> types) {
        return parameters.stream()
                .filter(param -> param.getName().equals(varName) && param.isColumn())
                .findFirst()
                .map(value -> types.get(value.getValue()))
                .orElse(null);
    }

    /**
     * Looks only at the children of node. HPATH and VARIABLE nodes end the descent and other nodes
     * are searched recursively, so the root's own type is never checked.
     */
    private void findConverters(ELNode node) {
        node.getChildren().forEach(childNode -> {
            if (childNode.getType() == ELNodeType.HPATH || childNode.getType() == ELNodeType.VARIABLE) {
                final String varName = childNode.getImage();
                if (!varConverters.containsKey(varName)) {
                    final DataType type = findType(varName, parameters, types);
                    if (type != null) {
                        ConverterProvider converterProvider = ConverterProvider.get(type);
                        varConverters.put(varName, converterProvider);
                    }
                }
            } else {
                findConverters(childNode);
            }
        });
    }

    /**
     * Initialize analyzer to check if semantic types exist.
     */
    private void initAnalyzer(String advancedExpression, List<Parameter> parameters) {

        Set<String> unknownSemanticTypes = new HashSet<>();

        final Matcher m = SemanticTypeUtils.ISOFTYPE_PATTERN.matcher(advancedExpression);
        final HPathStore store = interpreter.getContext().getStore();
        // Stored in the interpreter's store under this key before any row is evaluated.
        store.put("dictionarySnapshot", dictionarySnapshot);

        while (m.find()) {
            // The second isOfType argument; for isOfType(col, 'Country') this is 'Country'.
            final String trimmedGroup = m.group(2).trim();
            final Optional<Parameter> param = parameters.stream().filter(p -> p.getName().equals(trimmedGroup)).findAny();
            String semanticTypeName = "";
            // A literal parameter is resolved through dataTypeNameFromParam. A column parameter
            // only sets a flag in the store and leaves the name empty, because its type is known
            // only per row. A quoted literal loses its quotes, so 'Country' becomes Country.
            if(param.isPresent()){
                if(param.get().isVal()){
                    semanticTypeName = dataTypeNameFromParam(param.get());
                }else{
                    store.put("semanticTypeNameAsColumn",true);
                }
            }else{
                semanticTypeName = StringUtils.strip(trimmedGroup,"\"'");
            }

            // Empty names, from the column-parameter case, skip the dictionary check.
            if(!semanticTypeName.isEmpty()){
                unknownSemanticTypes.addAll(listUnknownTypes(parameters, dictionarySnapshot, semanticTypeName));
            }
        }

        // remove any native type
        unknownSemanticTypes = unknownSemanticTypes.stream().filter(type -> {
            try {
                // valueOf throws for any name that, once uppercased, is not a NativeType constant,
                // so only those names are kept as unknown.
                NativeType.valueOf(type.toUpperCase());
                return false;
            } catch (IllegalArgumentException e) {
                return true;
            }
        }).collect(Collectors.toSet());


        if (!unknownSemanticTypes.isEmpty()) {
            // All unknown names are reported together in one exception.
            throw new DQCategoryNotFoundException("List of unknown semantic types: " + unknownSemanticTypes);
        }
    }

    /**
     * Return the DataType from the param value passed as isOfType first parameter
     * And store it in the interpreter
     */
    private String dataTypeNameFromParam(Parameter param){
        String semanticTypeName;
        String semanticNameParam = param.getValue();
        // Scans every dictionary category and takes the first whose label equals the parameter
        // value; the category's name, not its label, is returned.
        Optional<DQCategory> category = dictionarySnapshot.getMetadata().values().stream()
            .filter(cat -> cat.getLabel().equals(semanticNameParam)).findFirst();

        if(category.isPresent()){
            semanticTypeName = category.get().getName();
        }else{
            // When no label matches, the value must be a NativeType name in any case; otherwise
            // valueOf throws IllegalArgumentException out of init.
            semanticTypeName = NativeType.valueOf(semanticNameParam.toUpperCase()).toString();
        }
        // Stored under the parameter's value, not its name, so the interpreter can resolve that
        // value to the type name.
        interpreter.storeValue(semanticNameParam,semanticTypeName);

        return semanticTypeName;
    }

    /**
     * List all unknown types present in the expression for isOfType operator
     */
    private List<String> listUnknownTypes(List<Parameter> parameters, DictionarySnapshot dictionarySnapshot, String semanticTypeName){
        // Returns at most one name. If a literal parameter is named semanticTypeName, its value is
        // looked up in the dictionary; otherwise semanticTypeName itself is looked up.
        List<String> unknownSemanticTypes = new ArrayList<>();
        boolean isAParameter = false;

        for (Parameter parameter : parameters) {
            if(!parameter.getName().equals(semanticTypeName) || !parameter.isVal()){
                continue;
            }
            isAParameter = true;
            final String value = parameter.getValue();
            if (dictionarySnapshot.getCategoryMetadataByName(value) == null) {
                unknownSemanticTypes.add(value);
            }
            // Only the first matching literal parameter is checked.
            break;
        }
        if (!isAParameter && dictionarySnapshot.getCategoryMetadataByName(semanticTypeName) == null) {
            unknownSemanticTypes.add(semanticTypeName);
        }
        return unknownSemanticTypes;
    }

    /**
     * @return the results of the rule executions
     */
    @Override
    public ValidationRuleExecutionResult getResults() {
        // The live object, so later execute calls keep adding to what the caller holds.
        return executionResult;
    }

}

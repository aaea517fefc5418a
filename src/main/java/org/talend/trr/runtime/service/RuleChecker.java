package org.talend.trr.runtime.service;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.maplang.el.parser.ExprLangException;
import org.talend.maplang.el.parser.ExprParser;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.trr.common.utils.VariableHelper;
import org.talend.trr.runtime.Rule;
import org.talend.trr.runtime.exception.NonViableRuleException;
import org.talend.trr.runtime.exception.RuleNotFoundException;
import org.talend.trr.runtime.model.Parameter;
import org.talend.trr.runtime.model.VariableValidationError;
import org.talend.trr.runtime.model.VariableValidationResult;
import org.talend.trr.runtime.util.VariableUtils;

/**
 * Rule checker. Checks rule and variable mapping consistency ({@link #isMappingCompliant}) and rule viability
 * ({@link #checkIfViable}).
 */
public final class RuleChecker {

    /**
     * Logger shared by all static checks; parse failures are logged here and never rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(RuleChecker.class);

    private RuleChecker() {
    }

    /**
     * checks if variables are provided correctly (name, amount)
     *
     * @param variables the variables retrieved in maplang
     * @param parameters the parameters of the rule
     * @return a successful <code>VariableValidationResult</code> if and only if the variables names and amount are correctly set
     */
    public static VariableValidationResult areVariablesCorrectlySet(Set<String> variables, List<Parameter> parameters) {

        // A list, not a set, so a parameter name given twice stays twice and the size check below
        // can catch it. No parameter list gives no names.
        final List<String> mappedVars = parameters == null ? Collections.emptyList()
                : parameters.stream().map(Parameter::getName).collect(Collectors.toList());

        // A null or empty variable set always succeeds, whatever parameters are given.
        if (!CollectionUtils.isEmpty(variables)) {
            // variable(s) expected but no parameter set
            if (CollectionUtils.isEmpty(parameters)) {
                return VariableValidationResult.failure(VariableValidationError.NO_PARAMETER_PROVIDED);
            }

            // at least on variable is missing
            if (!mappedVars.containsAll(variables)) {
                return VariableValidationResult.failure(VariableValidationError.MISSING_MAPPED_VARIABLE);
            }

            // set contains useless parameters
            if (!variables.containsAll(mappedVars)) {
                return VariableValidationResult.failure(VariableValidationError.TOO_MANY_MAPPING);
            }

            // don't use the same variable twice
            if (variables.size() != mappedVars.size()) {
                return VariableValidationResult.failure(VariableValidationError.VARIABLE_MAPPED_TWICE);
            }

        }

        return VariableValidationResult.success();
    }

    /**
     * Checks mapping between rule expression and parameters
     * @param rule stored and executable rule
     * @param parameters dataframe type+column association
     * @return true is the rule expression is compatible with parameters set to the rule execution
     */
    public static boolean isMappingCompliant(Rule rule, List<Parameter> parameters) {
        try {
            final ExprParser parser = VariableHelper.initializeParser();
            // A parse failure makes the rule non-compliant instead of propagating.
            final ELNode node = parser.parse(rule.getAdvancedExpression());
            final Set<String> variables = VariableUtils.extractVariableNames(node);
            return areVariablesCorrectlySet(variables, parameters).isSuccess();
        } catch (ExprLangException e) {
            log.info(String.format("Parsing error for the expression: %s", rule.getAdvancedExpression()), e.getMessage());
            log.debug(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Checks mapping with dedicated ruleId/ruleVersion
     * @see #isMappingCompliant(Rule, List)
     */
    public static boolean isMappingCompliant(RuleProvider ruleProvider, UUID ruleId, Long ruleVersion, List<Parameter> parameters) {
        // Throws instead of returning false when the provider is null or the rule is absent.
        final Rule rule = getRule(ruleProvider, ruleId, ruleVersion);
        return isMappingCompliant(rule, parameters);
    }

    /**
     * Signals non-viability by throwing; returning normally means the rule is viable.
     */
    public static void checkIfViable(Rule rule, DictionarySnapshot dictionarySnapshot) {
        if (!rule.isViable()) {
            throw NonViableRuleException.forRule(rule, dictionarySnapshot);
        }
    }

    public static void checkIfViable(RuleProvider ruleProvider, UUID ruleId, Long ruleVersion, DictionarySnapshot dictionarySnapshot) {
        final Rule rule = getRule(ruleProvider, ruleId, ruleVersion);
        checkIfViable(rule, dictionarySnapshot);
    }

    /**
     * The provider is checked here because every service entry point that takes a provider passes
     * through this method.
     */
    private static Rule getRule(RuleProvider ruleProvider, UUID ruleId, Long ruleVersion) {
        if (ruleProvider == null) {
            throw new IllegalStateException("Rule provider has not been set or is null");
        }

        // An empty Optional from the provider becomes RuleNotFoundException carrying both id and
        // version.
        return ruleProvider.getRule(ruleId, ruleVersion)
                .orElseThrow(() -> new RuleNotFoundException(String.format("Rule id %s not found in version %s", ruleId, ruleVersion)));
    }

}

/*
 * Unchecked exception reporting that a rule cannot run, carrying the semantic type labels found
 * deleted or non-complete in the rule's expression; forRule builds both sets and the message from
 * a rule and a dictionary snapshot.
 */
package org.talend.trr.runtime.exception;

import java.util.Set;

import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.trr.runtime.Rule;
import org.talend.trr.runtime.util.SemanticTypeUtils;

public class NonViableRuleException extends RuntimeException {

    private final Set<String> nonCompleteTypes;

    private final Set<String> deletedTypes;

    public NonViableRuleException(String message, Set<String> nonCompleteTypes, Set<String> deletedTypes) {
        super(message);
        this.nonCompleteTypes = nonCompleteTypes;
        this.deletedTypes = deletedTypes;
    }

    public Set<String> getNonCompleteTypes() {
        return nonCompleteTypes;
    }

    public Set<String> getDeletedTypes() {
        return deletedTypes;
    }

    /**
     * Scans the rule's advanced expression twice, once per marker prefix, resolving labels through
     * the snapshot; an empty set adds nothing, so with neither the message is only "Rule <id> non
     * viable.", and with deleted types A and B it gains " Deleted semantic types: A, B."
     */
    public static NonViableRuleException forRule(Rule rule, DictionarySnapshot dictionarySnapshot) {
        StringBuilder message = new StringBuilder();
        message.append(String.format("Rule %s non viable.", rule.getId()));
        Set<String> deletedTypes = SemanticTypeUtils.getTypeLabels(rule.getAdvancedExpression(), "DELETED_TYPE__", dictionarySnapshot);
        if (!deletedTypes.isEmpty()) {
            message.append(" Deleted semantic types: ").append(String.join(", ", deletedTypes)).append(".");
        }
        Set<String> nonCompleteTypes = SemanticTypeUtils.getTypeLabels(rule.getAdvancedExpression(), "NON_COMPLETE_TYPE__", dictionarySnapshot);
        if (!nonCompleteTypes.isEmpty()) {
            message.append(" Non-complete semantic types: ").append(String.join(", ", nonCompleteTypes)).append(".");
        }
        return new NonViableRuleException(message.toString(), nonCompleteTypes, deletedTypes);
    }
}

package org.talend.trr.runtime.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.trr.common.utils.VariableHelper;
import org.talend.trr.runtime.model.Variable;

/**
 * Util class for all variable related operations
 */
public final class VariableUtils {

    private VariableUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * A variable used in both conditions and actions is returned for either context.
     */
    public static Set<String> getVars(Map<String, Variable> variables, final Variable.UseContext useCtx) {
        return variables.values().stream()
                .filter(v -> v.getUsedIn().contains(useCtx))
                .map(Variable::getName)
                .collect(Collectors.toSet());
    }

    public static Set<String> extractVariableNames(ELNode node) {
        return VariableHelper.extractVariableNamesFromMaplang(node);
    }

    public static Map<String, Variable> extractVariables(String expression) {
        // A variable anywhere under a CONDITION node, its parent included, is used in a condition.
        Set<Variable> vars = VariableHelper.extractVariablesFromMaplang(expression, (node, idx) -> {
            Variable variable = new Variable(node.getImage());
            if (isCondition(node)) {
                variable.usedIn(Variable.UseContext.CONDITION);
            } else {
                variable.usedIn(Variable.UseContext.ACTION);
            }
            return variable;
        });

        // One variable name may appear at several nodes. The first instance seen is kept, and the
        // use contexts of later ones are merged into it.
        Map<String, Variable> dedupVars = new HashMap<>();
        vars.forEach(v -> {
            // For the first instance dedupVar is v itself, so the addAll below merges a set into
            // itself and changes nothing.
            Variable dedupVar = dedupVars.getOrDefault(v.getName(), v);
            dedupVar.getUsedIn().addAll(v.getUsedIn());
            dedupVars.putIfAbsent(v.getName(), dedupVar);
        });

        return dedupVars;
    }

    /**
     * Check if an ancestor of the node is of condition type.
     *
     * @param node rule expression node
     * @return true if node is inside the "if" part of if-then-else operation.
     */
    public static boolean isCondition(final ELNode node) {
        // Recursion walks up to the root, where the null parent ends it, so the depth equals the
        // node's depth in the tree.
        return node != null
               && node.getParent() != null
               && (node.getParent().getType() == ELNodeType.CONDITION || isCondition(node.getParent()));
    }

}

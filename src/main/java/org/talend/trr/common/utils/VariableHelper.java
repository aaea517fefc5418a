package org.talend.trr.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.CustomOperatorsImpl;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.parser.ExprParser;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.trr.runtime.function.OverriddenFunctionClassLoader;

/**
 * Lists the free variables of a MapLang script: names that are read while not yet assigned on
 * every path, in order of first appearance.
 */
public final class VariableHelper {

    /**
     * Index reported for the root node, which has no position in a parent. Every child gets its
     * position among its parent's children.
     */
    private static final int NO_INDEX = -1;

    private VariableHelper() {
        // Throwing here keeps the class uninstantiable, even through reflection.
        throw new IllegalStateException("Utility class");
    }

    public static Set<String> extractVariableNamesFromMaplang(String maplangExpression) {
        return extractVariablesFromMaplang(maplangExpression);
    }

    public static Set<String> extractVariableNamesFromMaplang(ELNode node) {
        // Starts with no assigned names, so every variable outside an assignment target can be
        // reported.
        return extractVariablesFromMaplang(node, NO_INDEX, new LinkedHashSet<>(), (n, i) -> n.getImage());
    }

    /**
     * Extracts all variables from a MapLang script.
     * 
     * @param maplangExpression The script to analyze.
     * @return The list of variable names.
     */
    public static Set<String> extractVariablesFromMaplang(String maplangExpression) {
        // With String results the set removes duplicates by name.
        return extractVariablesFromMaplang(maplangExpression, (n, i) -> n.getImage());
    }

    /**
     * Extracts all variables from a MapLang script. Those variables are not deduplicated.
     * 
     * @param maplangExpression The script to analyze.
     * @param <T> The type of your created Variables.
     * @param varCreator The creator of a T variable based on its corresponding ELNode and its index in case it's in a
     * list of parameters (-1 if it's not).
     * @return The list of variables
     */
    public static <T> Set<T> extractVariablesFromMaplang(String maplangExpression,
            BiFunction<ELNode, Integer, T> varCreator) {
        // A new parser and context are built on every call.
        ExprParser parser = initializeParser();
        ELNode node = parser.parse(maplangExpression);
        // The empty set collects names assigned so far. The walk below mutates it.
        return extractVariablesFromMaplang(node, NO_INDEX, new LinkedHashSet<>(), varCreator);
    }

    /**
     * The parser knows the functions and custom operators of a context whose extensions come from
     * OverriddenFunctionClassLoader. RuleExecution uses the same loader for its interpreter.
     */
    public static ExprParser initializeParser() {
        ExprParser exprParser = new ExprParser();
        ExprLangContext exprLangContext = new ExprLangContext();
        exprLangContext.setExtensionsClassLoader(new OverriddenFunctionClassLoader());
        ExprInterpreterImpl.initContext(exprLangContext);
        exprParser.setDslFunctions(new ExprLangFunctions(exprLangContext));
        exprParser.setCustomOperators(new CustomOperatorsImpl(exprLangContext));
        return exprParser;
    }

    /**
     * Private recursive method to extract all variables from the node tree.
     * 
     * @param node The root node of the tree.
     * @param idx If the node is a parameter of a list (Function call, Array, Hpath), The parameter index; {@value #NO_INDEX} otherwise.
     * @param internalVars The set of variables already assigned in script. To be excluded of the results.
     * @param varCreator The creator of a T variable based on its corresponding ELNode and its index in case it's in a list of parameters.
     * @return The variable list found.
     */
    private static <T> Set<T> extractVariablesFromMaplang(ELNode node, int idx, Set<String> internalVars,
            BiFunction<ELNode, Integer, T> varCreator) {
        // Duplicates collapse through equals of T, and the first occurrence keeps its place.
        Set<T> vars = new LinkedHashSet<>();
        // Check if it's an assignment
        if (node.getType() == ELNodeType.ASSIGN) {
            // Children from index 1 on are scanned before the target is recorded. So in `x = x +
            // 1`, x is still reported as free.
            IntStream.range(1, node.getNbrOfChildren()).forEach(
                    i -> vars.addAll(extractVariablesFromMaplang(node.getChild(i), i, internalVars, varCreator)));
            // Child 0 is the assignment target. It is never reported itself.
            String varName = node.getChild(0).getImage();
            internalVars.add(varName);
        } else if (node.getType() == ELNodeType.VARIABLE || node.getType() == ELNodeType.HPATH) {
            String varName = node.getImage();
            if (!internalVars.contains(varName)) {
                vars.add(varCreator.apply(node, idx));
            }
        } else if (node.getType() == ELNodeType.IF_THEN_ELSE || node.getType() == ELNodeType.SWITCH) {
            // One entry per non-condition branch, holding the names that branch newly assigns.
            List<Set<String>> internalVarsByChild = new ArrayList<>();
            IntStream.range(0, node.getNbrOfChildren()).forEach(i -> {
                ELNode childNode = node.getChild(i);
                // If it's a condition we don't add any assigned variables to the limited scope.
                if (childNode.getType() == ELNodeType.CONDITION) {
                    // The shared set is passed here, so an assignment inside the condition stays
                    // visible to the branches and to code after this node.
                    vars.addAll(extractVariablesFromMaplang(childNode, i, internalVars, varCreator));
                } else {
                    // Each branch works on a copy, so a name assigned in THEN does not hide a read
                    // of it in ELSE.
                    Set<String> branchAssignedVars = new LinkedHashSet<>(internalVars);
                    vars.addAll(extractVariablesFromMaplang(childNode, i, branchAssignedVars, varCreator));
                    /*
                     * We remove all already assigned variables to keep only
                     * the newly assigned ones in the current assigned child.
                     */
                    branchAssignedVars.removeAll(internalVars);
                    internalVarsByChild.add(branchAssignedVars);
                }
            });
            // Only keep variables that are assigned by all branches.
            if (!internalVarsByChild.isEmpty() && (node.getFirstChild(ELNodeType.ELSE) != null
                    || node.getFirstChild(ELNodeType.DEFAULT) != null)) {
                // Intersection of all branches. If THEN assigns {a, b} and ELSE assigns {b}, only
                // b counts as assigned afterwards. With a single branch, all of its names are
                // kept.
                Set<String> nodeInternalVars = internalVarsByChild.remove(0);
                // Remove all different elements
                internalVarsByChild.forEach(nodeInternalVars::retainAll);
                // Assign common elements between all branches to the original variable set.
                internalVars.addAll(nodeInternalVars);
            }
        }
        // General case of all other types
        else {
            // Children are visited in order, so an assignment hides reads in later siblings but
            // not in earlier ones.
            IntStream.range(0, node.getNbrOfChildren()).forEach(
                    i -> vars.addAll(extractVariablesFromMaplang(node.getChild(i), i, internalVars, varCreator)));
        }
        return vars;
    }
}

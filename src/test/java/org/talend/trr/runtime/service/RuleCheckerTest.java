/*
 * Checks how RuleChecker validates a rule against its parameter mapping and how the variable
 * helpers read variables out of an expression. rule() wraps an expression in a Rule with a random
 * id, column() builds a COLUMN parameter, and error() turns a failed validation into an exception
 * and returns the VariableValidationError it carried.
 */
package org.talend.trr.runtime.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.talend.trr.common.utils.VariableHelper;
import org.talend.trr.runtime.Rule;
import org.talend.trr.runtime.model.Parameter;
import org.talend.trr.runtime.model.ParameterType;
import org.talend.trr.runtime.model.Variable;
import org.talend.trr.runtime.model.VariableValidationError;
import org.talend.trr.runtime.util.VariableUtils;

class RuleCheckerTest {

    private static Parameter column(String name) {
        // The name is passed as both the first and the second argument.
        return new Parameter(name, name, ParameterType.COLUMN);
    }

    private static Rule rule(String expression) {
        // A new random id for every rule, so no test depends on an id.
        return new Rule().id(UUID.randomUUID()).fullExpression(expression);
    }

    @Test
    void checksThatARuleParsesAndItsVariablesAreMapped() {
        // Compliant only when the expression parses and every variable in it, here age and max,
        // has a column.
        assertTrue(RuleChecker.isMappingCompliant(rule("isBetween(age, 18, max)"), List.of(column("age"), column("max"))));
        // max has no column.
        assertFalse(RuleChecker.isMappingCompliant(rule("isBetween(age, 18, max)"), List.of(column("age"))));
        // An expression that does not parse is never compliant.
        assertFalse(RuleChecker.isMappingCompliant(rule("isBetween(age, 18"), List.of(column("age"))));
        // False even though it parses and its only variable is mapped.
        assertFalse(RuleChecker.isMappingCompliant(rule("isAdult(age)"), List.of(column("age"))));

        assertEquals(VariableValidationError.NO_PARAMETER_PROVIDED, error(Set.of("a"), List.of()));
        // An empty list and null parameters give the same error.
        assertEquals(VariableValidationError.NO_PARAMETER_PROVIDED, error(Set.of("a"), null));
        // An expression with no variables is compliant with null parameters.
        assertTrue(RuleChecker.isMappingCompliant(rule("1 > 0"), null));
        // Column b maps no variable of the expression.
        assertEquals(VariableValidationError.TOO_MANY_MAPPING, error(Set.of("a"), List.of(column("a"), column("b"))));
        // Variable a is mapped by two columns.
        assertEquals(VariableValidationError.VARIABLE_MAPPED_TWICE, error(Set.of("a"), List.of(column("a"), column("a"))));
    }

    private static VariableValidationError error(Set<String> variables, List<Parameter> parameters) {
        // onErrorThrow turns the error into an exception named after the enum constant, and
        // valueOf recovers the constant from that name; if validation passes, assertThrows fails
        // the test.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> RuleChecker
                .areVariablesCorrectlySet(variables, parameters).onErrorThrow(err -> new IllegalStateException(err.name())));
        return VariableValidationError.valueOf(e.getMessage());
    }

    @Test
    void listsFreeVariablesAndWhereTheyAreUsed() {
        // x is assigned before it is read; y is assigned on one branch only
        assertEquals(List.of("a", "b", "c", "y"), List.copyOf(VariableHelper.extractVariableNamesFromMaplang(
                "x = a + 1; if (b > x) y = 2 else c; y * x")));

        Map<String, Variable> variables = VariableUtils.extractVariables("if (active) isBetween(age, 18, 65) else ok || age > 99");
        // active is read in the if condition, while age and ok are read in the two branches.
        assertEquals(Set.of("active"), VariableUtils.getVars(variables, Variable.UseContext.CONDITION));
        assertEquals(Set.of("age", "ok"), VariableUtils.getVars(variables, Variable.UseContext.ACTION));
    }
}

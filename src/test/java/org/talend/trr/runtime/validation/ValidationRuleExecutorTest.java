/*
 * Runs validation rules over rows and checks the verdicts recorded for each rule, line, column and
 * cell. A test builds a ValidationRuleExecutor for several rules, or a ValidationRuleExecution for
 * one rule. It then calls init with the column names, the variable-to-column mappings and the data
 * types. After that it feeds rows to execute, in column order, and reads the results. Other tests
 * take a rule from a local BundleServer through a presigned-URL rule provider. The remaining tests
 * check which failures surface at construction and which surface only in init.
 */
package org.talend.trr.runtime.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.trr.runtime.validation.ValidationResult.INVALID;
import static org.talend.trr.runtime.validation.ValidationResult.NOT_APPLICABLE;
import static org.talend.trr.runtime.validation.ValidationResult.NOT_EXECUTABLE;
import static org.talend.trr.runtime.validation.ValidationResult.NO_RESULT;
import static org.talend.trr.runtime.validation.ValidationResult.VALID;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.dataquality.semantic.api.CategoryRegistryManager;
import org.talend.dataquality.semantic.api.SemanticProperties;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.trr.presigned.runtime.service.RestTemplateRuleProviderConfig;
import org.talend.trr.runtime.Rule;
import org.talend.trr.runtime.exception.DQCategoryNotFoundException;
import org.talend.trr.runtime.exception.NonViableRuleException;
import org.talend.trr.runtime.exception.RuleExecutionException;
import org.talend.trr.runtime.exception.RuleNotFoundException;
import org.talend.trr.runtime.model.DataType;
import org.talend.trr.runtime.model.Parameter;
import org.talend.trr.runtime.model.ParameterType;
import org.talend.trr.runtime.service.RuleChecker;
import org.talend.trr.runtime.service.RuleProvider;
import org.talend.tsd.BundleServer;
import org.talend.tsd.maven.connector.resttemplate.config.RestTemplateConnectorProperties;

class ValidationRuleExecutorTest {

    /** The built-in categories of the dictionary. */
    private static final DictionarySnapshot SNAPSHOT = new DictionarySnapshot(
            new CategoryRegistryManager(new SemanticProperties(null)).getSharedDictionary().getCategories());

    /**
     * Each call gives the rule a fresh random id, so two rules in one executor never share an id.
     */
    private static Rule rule(String expression) {
        return new Rule().id(UUID.randomUUID()).fullExpression(expression);
    }

    /**
     * The variable name comes first and the dataset column second. For example, column("email",
     * "mail") binds the rule variable email to the column mail.
     */
    private static Parameter column(String name, String column) {
        return new Parameter(name, column, ParameterType.COLUMN);
    }

    @Test
    void validatesRowsAgainstRules() throws Exception {
        // Rule indexes follow list order: rule 0 is isBetween and rule 1 is isOfType.
        ValidationRuleExecutor executor = new ValidationRuleExecutor(
                List.of(rule("isBetween(age, 18, 65)"), rule("isOfType(email, 'EMAIL')")), SNAPSHOT);
        // There is one parameter list per rule, in rule order. Only age gets a data type, so mail
        // values are passed untyped.
        executor.init(List.of("age", "mail"),
                List.of(List.of(column("age", "age")), List.of(column("email", "mail"))),
                Map.of("age", new DataType("integer")));

        // With both rules VALID this row returns true. The third row returns false because rule 0
        // is only NOT_EXECUTABLE there.
        assertTrue(executor.execute("42", "jane@example.com"));
        // 12 is below 18 and "nobody" is no email, so both rules give INVALID. The return value is
        // not checked.
        executor.execute("12", "nobody");
        // "abc" is no integer: stored as it is, isBetween cannot compare it
        assertFalse(executor.execute("abc", "x@example.org"));
        executor.end();

        // Each rule's results are listed per row, in the order the rows were executed.
        assertEquals(List.of(VALID, INVALID, NOT_EXECUTABLE), executor.getResultsByRule(0).getResults());
        assertEquals(List.of(VALID, INVALID, VALID), executor.getResultsByRule(1).getResults());
        assertEquals(VALID, executor.getResultsByLine(0));
        assertEquals(INVALID, executor.getResultsByLine(2));
        // Only rule 1 reads mail, so that column's list equals rule 1's.
        assertEquals(List.of(VALID, INVALID, VALID), executor.getResultsByColumn("mail").getResults());
        // Column 0 is age: VALID, INVALID and NOT_EXECUTABLE aggregate to INVALID.
        assertEquals(INVALID, executor.getResultsByColumn(0).aggregateResults());
        // column, rule, line
        assertEquals(VALID, executor.getResultsByCell(1, 1, 2));
        assertEquals(INVALID, executor.getResultsByCell("age", 0, 1));
        // Rule 1 never reads column 0, so that cell holds NO_RESULT rather than a verdict.
        assertEquals(NO_RESULT, executor.getResultsByCell(0, 1, 0));
        // column, line
        assertEquals(NOT_EXECUTABLE, executor.getResultsByCell(0, 2));
    }

    @Test
    void conditionColumnsDoNotCarryTheResult() throws Exception {
        // The condition decides whether isBetween runs at all; the else branch yields null.
        ValidationRuleExecutor executor =
                new ValidationRuleExecutor(List.of(rule("if (active) isBetween(age, 18, 65) else null")), SNAPSHOT);
        // Both variables sit in the single rule's one parameter list and both columns are typed.
        executor.init(List.of("active", "age"), List.of(List.of(column("active", "active"), column("age", "age"))),
                Map.of("active", new DataType("boolean"), "age", new DataType("integer")));

        // active is true and 70 exceeds 65, so the result is INVALID.
        executor.execute("true", "70");
        // active is false, so the else branch's null is recorded as NOT_APPLICABLE.
        executor.execute("false", "70");
        executor.end();

        assertEquals(List.of(INVALID, NOT_APPLICABLE), executor.getResultsByRule(0).getResults());
        assertEquals(List.of(INVALID, NOT_APPLICABLE), executor.getResultsByColumn("age").getResults());
        // active is read only by the condition, so it gets NO_RESULT on each line even though the
        // rule used it.
        assertEquals(List.of(NO_RESULT, NO_RESULT), executor.getResultsByColumn("active").getResults());
    }

    @Test
    void typeGivenByAConstantParameter() throws Exception {
        // A single-rule execution takes a flat parameter list instead of one list per rule.
        ValidationRuleExecution execution = new ValidationRuleExecution(rule("isOfType(value, type)"), SNAPSHOT);
        // The VAL parameter gives the variable type the constant Country, so only one column is
        // mapped. The empty map leaves country untyped.
        execution.init(List.of("country"),
                List.of(column("value", "country"), new Parameter("type", "Country", ParameterType.VAL)),
                Map.of());

        // France is recognised by the snapshot's Country category, while Atlantis is not, giving
        // VALID then INVALID.
        execution.execute("France");
        execution.execute("Atlantis");

        assertEquals(List.of(VALID, INVALID), execution.getResults().getResults());
    }

    @Test
    void runsARuleFetchedFromTheServer(@TempDir Path tmp) throws Exception {
        // The try closes the server once the test ends.
        try (BundleServer server = new BundleServer()) {
            // Both URLs point at the local server and the token matches the one it expects. The
            // provider is bound to tenant1.
            RuleProvider provider = new RestTemplateRuleProviderConfig(new RestTemplateConnectorProperties(
                    tmp.toString(), true, server.url(), server.url(), BundleServer.PAT)).preSignedRuleProvider("tenant1");
            // An id the served rules bundle is expected to hold.
            UUID email = UUID.fromString("22222222-2222-2222-2222-222222222222");

            // The rule is fetched through the provider while the object is constructed, which is
            // why an unknown id fails in the constructor itself.
            ValidationRuleExecution execution =
                    new ValidationRuleExecution(provider, email, BundleServer.RULES_VERSION, SNAPSHOT);
            execution.init(List.of("mail"), List.of(column("email", "mail")), Map.of());
            execution.execute("jane@example.com");
            execution.execute("jane@");
            assertEquals(List.of(VALID, INVALID), execution.getResults().getResults());
            // RuleChecker checks the given parameter mapping against the same fetched rule.
            assertTrue(RuleChecker.isMappingCompliant(provider, email, BundleServer.RULES_VERSION,
                    List.of(column("email", "mail"))));

            // A random id is absent from the bundle.
            UUID unknown = UUID.randomUUID();
            // The constructor reports the lookup failure as a RuleExecutionException with this
            // message. RuleChecker instead throws RuleNotFoundException, even with an empty
            // mapping.
            RuleExecutionException notFound = assertThrows(RuleExecutionException.class,
                    () -> new ValidationRuleExecution(provider, unknown, BundleServer.RULES_VERSION, SNAPSHOT));
            assertEquals("Rule not found", notFound.getMessage());
            assertThrows(RuleNotFoundException.class, () -> RuleChecker.isMappingCompliant(provider, unknown,
                    BundleServer.RULES_VERSION, List.of()));
        }
    }

    @Test
    void refusesNonViableUnknownAndBadlyMappedRules() throws Exception {
        // The rule is flagged non-viable and names one deleted and one non-complete type, with
        // single and double quotes respectively.
        Rule deleted = rule("isOfType(x, 'DELETED_TYPE__EMAIL') || isOfType(x, \"NON_COMPLETE_TYPE__OLD\")")
                .isViable(false);
        NonViableRuleException nonViable =
                assertThrows(NonViableRuleException.class, () -> new ValidationRuleExecution(deleted, SNAPSHOT));
        // The exception lists the types as Email and OLD, without the prefixes used in the
        // expression.
        assertEquals(Set.of("Email"), nonViable.getDeletedTypes());
        assertEquals(Set.of("OLD"), nonViable.getNonCompleteTypes());

        // An expression that does not parse is refused at construction.
        assertThrows(RuleExecutionException.class, () -> new ValidationRuleExecution(rule("isBetween(age, "), SNAPSHOT));

        // An unknown function is refused at construction too.
        assertThrows(RuleExecutionException.class, () -> new ValidationRuleExecution(rule("isAdult(age)"), SNAPSHOT));

        // An unknown category passes construction and is only detected when init resolves it
        // against the snapshot.
        ValidationRuleExecution unknownType = new ValidationRuleExecution(rule("isOfType(x, 'PLANET')"), SNAPSHOT);
        assertThrows(DQCategoryNotFoundException.class,
                () -> unknownType.init(List.of("x"), List.of(column("x", "x")), Map.of()));

        // low is a variable that no parameter maps, so init fails and reports the missing mapping.
        ValidationRuleExecution twoVariables = new ValidationRuleExecution(rule("isBetween(age, low, 65)"), SNAPSHOT);
        RuleExecutionException missing = assertThrows(RuleExecutionException.class,
                () -> twoVariables.init(List.of("age"), List.of(column("age", "age")), Map.of()));
        assertEquals("Variables not correctly set: MISSING_MAPPED_VARIABLE", missing.getMessage());
    }
}

/*
 * Runs DSQL scripts through DsqlTools eval with the JSON interpreter, and checks the context
 * variables declared by script annotations. eval writes the input and the script into the per-test
 * temp directory, runs the tool and returns the result file as text. The error tests compare only
 * the end of the exception message with the bundle text, since the thrown message may carry a
 * prefix.
 */
package org.talend.maplang.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.maplang.mql.tools.DsqlTools;

/**
 * Script annotations of 008 and getContextVariable, run as "DsqlTools eval -interpreterType JSON".
 */
class ScriptAnnotationsTest {

    /**
     * Header prepended to scripts: it declares three context variables, and only rate has a type.
     */
    private static final String ANNOTATIONS = "@context(name = 'orders')\n"
            + "@inputInfo(name = 'in', sample = '{\"x\": 1}')\n"
            + "@contextVariable(name = 'host', value = 'localhost')\n"
            + "@contextVariable(name = 'rate', value = '1.25', type = 'Decimal')\n"
            + "@contextVariable(name = 'day', value = '2024-01-15')\n";

    @TempDir
    Path dir;

    /**
     * Each call overwrites the same three files in the temp directory.
     */
    private String eval(String script) throws Exception {
        Path input = Files.write(dir.resolve("in.json"), "{\"x\": 1}".getBytes(StandardCharsets.UTF_8));
        Path scriptFile = Files.write(dir.resolve("script.dsql"), script.getBytes(StandardCharsets.UTF_8));
        Path result = dir.resolve("result.json");
        DsqlTools.main(new String[] { "test", "eval", "-inputName", "in", "-inputFile", input.toString(),
                "-scriptFile", scriptFile.toString(), "-resultFile", result.toString(), "-interpreterType", "JSON" });
        return new String(Files.readAllBytes(result), StandardCharsets.UTF_8);
    }

    @Test
    void evalReadsTheContextVariablesOfTheAnnotations() throws Exception {
        // Expected values: rate read without a type stays the string "1.25". As Decimal it is 1.25
        // and as Integer it is 1. The Date day prints as "2024-01-15", and an undeclared name
        // gives null.
        String result = eval(ANNOTATIONS + "select { host = getContextVariable('host'), rate = getContextVariable('rate'),"
                + " rateNumber = getContextVariable('rate', 'Decimal'), count = getContextVariable('rate', 'Integer'),"
                + " day = getContextVariable('day', 'Date'), missing = getContextVariable('none', 'Date') }");
        // without a type the result is a string
        assertEquals("{\"host\":\"localhost\",\"rate\":\"1.25\",\"rateNumber\":1.25,\"count\":1,"
                + "\"day\":\"2024-01-15\",\"missing\":null}", result.trim());
    }

    @Test
    void unknownAnnotationEndsWithTheBundleMessage() {
        // An annotation name the interpreter does not know makes eval throw; only the end of the
        // message is compared.
        Exception e = assertThrows(Exception.class, () -> eval("@foo(name = 'x')\nselect { a = 1 }"));
        assertTrue(e.getMessage().endsWith(
                org.talend.maplang.mql.interpreter.Messages.getMessage("DsqlAnnotation.unknownAnnotation", "foo")),
                e.getMessage());
    }

    @Test
    void unsupportedTypeEndsWithTheBundleMessage() {
        // 'Blob' is not a type that getContextVariable supports.
        Exception e = assertThrows(Exception.class,
                () -> eval(ANNOTATIONS + "select { host = getContextVariable('host', 'Blob') }"));
        assertTrue(e.getMessage().endsWith(
                Messages.getMessage("ExternalFunction.getContextVariable.unsupportedType", "Blob")), e.getMessage());
    }

}

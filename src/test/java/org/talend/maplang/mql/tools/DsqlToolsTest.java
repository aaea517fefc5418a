/*
 * Drives the DsqlTools command line in-process through its static main and checks results, help
 * text and error messages. Most tests go through eval. It writes the script into the JUnit
 * temporary folder, builds an argument list for the eval tool with the JSON interpreter and one
 * named input file, runs main, and then reads back the result file it named. Extra options such as
 * schema files or -javaCallAllowed are appended after the fixed arguments. Data files are resolved
 * against src/test/resources/dsql relative to the working directory, so the tests expect to run
 * from the module root.
 */
package org.talend.maplang.mql.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.parser.MqlParserException;

/**
 * DsqlTools as a user runs it: "eval" with the JSON interpreter on files, and its help.
 */
class DsqlToolsTest {

    /**
     * JUnit creates this folder anew for each test method and deletes it afterwards; every eval
     * call in one test reuses the same script and result paths under it.
     */
    @TempDir
    Path dir;

    /**
     * Runs "DsqlTools test eval" on a data file of src/test/resources/dsql and returns the result
     * file.
     */
    private String eval(String script, String input, String... options) throws Exception {
        // Always the same file name, so each eval call in a test overwrites the script of the
        // previous one.
        Path scriptFile = dir.resolve("script.mql");
        Files.write(scriptFile, script.getBytes(StandardCharsets.UTF_8));
        // The out subfolder is never created here, so the first eval of a test relies on DsqlTools
        // creating the missing parent folder of -resultFile before writing.
        Path resultFile = dir.resolve("out/result.json");
        // A modifiable ArrayList copy is needed because the list from Arrays.asList has a fixed
        // size and the caller's options are appended next.
        List<String> args = new ArrayList<>(Arrays.asList("test", "eval", "-interpreterType", "JSON", "-inputName",
                "in", "-inputFile", data(input), "-scriptFile", scriptFile.toString(), "-resultFile",
                resultFile.toString()));
        // Caller options follow the fixed ones; for example eval(s, "values.json",
        // "-inputSchemaFile", path) passes two more arguments to main.
        args.addAll(Arrays.asList(options));
        // main runs in this thread, so any parser, interpreter or argument exception it throws
        // reaches the calling test, which is what assertThrows depends on.
        DsqlTools.main(args.toArray(new String[0]));
        // trim drops surrounding whitespace such as a trailing line break, so expected JSON
        // strings are written without it.
        return new String(Files.readAllBytes(resultFile), StandardCharsets.UTF_8).trim();
    }

    /**
     * Resolved against the working directory, not the classpath.
     */
    private static String data(String name) {
        return Paths.get("src/test/resources/dsql", name).toString();
    }

    @Test
    void helpForNoOrUnknownCommand() throws Exception {
        // System.out is swapped for a buffer to capture the help that main prints, and restored in
        // finally even if main throws, so later tests print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on and the encoding is fixed to UTF-8, which matches the decoding of the
        // buffer below.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            // One call names no tool and one names an unknown tool; both are expected to print the
            // help rather than throw.
            DsqlTools.main(new String[] { "test" });
            DsqlTools.main(new String[] { "test", "frobnicate" });
        } finally {
            System.setOut(out);
        }
        String help = buffer.toString("UTF-8");
        // split yields one more piece than there are occurrences, so length - 1 counts the
        // headings: two main calls give three pieces, hence 2.
        assertEquals(2, help.split("Available tools:").length - 1);
        assertTrue(help.contains("- EVAL: allows to evaluate a DSQL script"));
        assertTrue(help.contains("- GEN-YAML"));
    }

    @Test
    void evalJson() throws Exception {
        assertEquals("[{\"label\":\"plum\",\"total\":28.00},{\"label\":\"apple\",\"total\":7.50}]",
                eval("from items as i where i.qty > 0 order by i.price desc limit 2 "
                        + "select { label = i.label, total = i.price * i.qty }", "shop.json"));
    }

    /**
     * Each row is script, input file and expected JSON, split on '|' because scripts contain
     * commas, so no script here may contain '|'. A query without a top-level from gives one JSON
     * value; a from query gives an array.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        // records, arrays and nested records
        "select { shop = { name = name }, labels = from items select label, fixed = [1, 2] }|shop.json"
                + "|{\"shop\":{\"name\":\"shop\"},\"labels\":[\"apple\",\"pear\",\"plum\"],\"fixed\":[1,2]}",
        "from items as i order by i.id desc offset 1 select i.id|shop.json|[2,1]",
        "from items as i index $n select { n = $n, l = i.label }|shop.json"
                + "|[{\"n\":0,\"l\":\"apple\"},{\"n\":1,\"l\":\"pear\"},{\"n\":2,\"l\":\"plum\"}]",
        "from orders as o unnest o.lines as l select { o = o.no, s = l.sku }|orders.json"
                + "|[{\"o\":\"A1\",\"s\":\"x\"},{\"o\":\"A1\",\"s\":\"y\"},{\"o\":\"A2\",\"s\":\"x\"}]",
        "from orders as o join customers as c on c.id == o.customer select { o = o.no, c = c.name }|orders.json"
                + "|[{\"o\":\"A1\",\"c\":\"Ann\"},{\"o\":\"A2\",\"c\":\"Bob\"}]",
        "from orders as o left outer join customers as c on c.id == o.customer select { o = o.no, c = c.name }"
                + "|orders.json|[{\"o\":\"A1\",\"c\":\"Ann\"},{\"o\":\"A2\",\"c\":\"Bob\"},{\"o\":\"A3\"}]",
        // aggregations: over the whole stream, by group, by a list of keys, over a group as
        "from sales as s select { top = max(s.amount), low = min(s.amount), last = last(s.city) }|sales.json"
                + "|{\"top\":30,\"low\":4,\"last\":\"Paris\"}",
        "from sales as s group by s.city as city order by city select { c = city, top = max(s.amount), "
                + "last = last(s.amount) }|sales.json|[{\"c\":\"Lyon\",\"top\":7,\"last\":7},{\"c\":\"Paris\",\"top\":30,\"last\":20}]",
        "from sales as s where s.city == 'Paris' group by [s.city as c, s.year as y] order by y "
                + "select { y = y, low = min(s.amount) }|sales.json|[{\"y\":2020,\"low\":10},{\"y\":2021,\"low\":20}]",
        "from sales as s group by s.city as city group as g having max(s.amount) > 10 "
                + "select { c = city, all = from g select amount }|sales.json|[{\"c\":\"Paris\",\"all\":[10,30,20]}]",
        "from sales as s select { top = if (false) min(s.amount) else (if (true) max(s.amount) else last(s.amount)) }"
                + "|sales.json|{\"top\":30}",
        "from items as i group by i.qty > 0 as k group as na select { k = k, n = name }|shop.json"
                + "|[{\"k\":true,\"n\":\"shop\"},{\"k\":false,\"n\":\"shop\"}]",
        // variables
        "from items as i let $t = i.qty * 2 select { l = i.label, t = $t }|shop.json"
                + "|[{\"l\":\"apple\",\"t\":6},{\"l\":\"pear\",\"t\":0},{\"l\":\"plum\",\"t\":14}]",
        "set $rate = 2 from items as i where i.id == 1 select i.price * $rate|shop.json|[5.00]",
        "from items as i set $t = i.qty select { l = i.label, t = $t }|shop.json"
                + "|[{\"l\":\"apple\",\"t\":3},{\"l\":\"pear\",\"t\":0},{\"l\":\"plum\",\"t\":7}]",
        // decimals: a whole number after a decimal widens to decimal; a scale never sticks to other results
        "from rows as r select r.p * 2|prices.json|[5.0,24.0]",
        "select { s = 1.0 * 2.25, a = toDecimal('1.25') + 0, c = toDecimal('2.5') + toDecimal('0.25') }|shop.json"
                + "|{\"s\":2.250,\"a\":1.25,\"c\":2.75}",
        "with $cheap = from items as i where i.price < 3 select i.label select { cheap = $cheap }|shop.json"
                + "|{\"cheap\":[\"apple\",\"pear\"]}",
        "with f(x) = { y = x * 2 } from items as i where i.id < 3 select f(i.qty)|shop.json|[{\"y\":6},{\"y\":0}]",
        "with f(x) = { c = concat('n', (from x as it select it.label)[1]) } select f(items)|shop.json|{\"c\":\"npear\"}",
        "select { b = { x = 1, let $y = 2, z = $y + 1 } }|shop.json|{\"b\":{\"x\":1,\"z\":3}}",
        // conditional content
        "from items as i select if (i.qty == 0) 'none' else if (i.qty < 5) 'few' else 'many'|shop.json"
                + "|[\"few\",\"none\",\"many\"]",
        "from items as i where i.id < 3 select if (i.qty > 0) { l = i.label } else { gone = i.label }|shop.json"
                + "|[{\"l\":\"apple\"},{\"gone\":\"pear\"}]",
        // a comparison with a missing value is missing: the row is left out
        "from people as p where p.nick != 'x' select p.name|people.json|[\"Alice\",\"Bob\"]",
        // a source expression giving null or a missing value streams no item
        "from people as p select { n = p.name, k = from firstPresentValue(p.nick) as k select k }|people.json"
                + "|[{\"n\":\"Alice\",\"k\":[\"al\"]},{\"n\":\"Bob\",\"k\":[]},{\"n\":\"Carol\",\"k\":[]}]",
        // sub-queries and union all
        "from orders as o select { o = o.no, n = from o.lines as l index $j select l.n * 10 + $j, "
                + "c = (from customers as c where c.id == o.customer select c.name)[0] }|orders.json"
                + "|[{\"o\":\"A1\",\"n\":[20,11],\"c\":\"Ann\"},{\"o\":\"A2\",\"n\":[50],\"c\":\"Bob\"},{\"o\":\"A3\",\"n\":[]}]",
        "from orders as o select o.no union all from customers as c select c.name|orders.json"
                + "|[\"A1\",\"A2\",\"A3\",\"Ann\",\"Bob\"]",
        // query-language functions
        "select { m = max(3, 7), l = left(name, 2), k = name like 'sh%', lo = lower(1, 2), le = lowerOrEqual(2, 2), "
                + "ma = matches(name, '^s.*'), r = replace(name, 'o', '0') }|shop.json"
                + "|{\"m\":7,\"l\":\"sh\",\"k\":true,\"lo\":true,\"le\":true,\"ma\":true,\"r\":\"sh0p\"}",
        "from people as p select { e = exists(p.tags), f = firstPresentValue(p.nick, p.name), h = hasValue(p.nick), "
                + "a = isArray(p.tags), m = isMissing(p.nick), n = isNull(p.nick), p = isPresent(p.nick) }|people.json"
                + "|[{\"e\":true,\"f\":\"al\",\"h\":true,\"a\":true,\"m\":false,\"n\":false,\"p\":true},"
                + "{\"e\":false,\"f\":\"Bob\",\"h\":false,\"a\":true,\"m\":false,\"n\":true,\"p\":true},"
                + "{\"e\":false,\"f\":\"Carol\",\"h\":false,\"a\":false,\"m\":true,\"n\":false,\"p\":false}]",
        "select { e = evalExpr('1 + 2'), q = evalQuery('from items where qty == 0 select label') }|shop.json"
                + "|{\"e\":3,\"q\":[\"pear\"]}" })
    void constructs(String script, String input, String expected) throws Exception {
        // No extra options are passed, so none of these rows uses schemas or Java calls.
        assertEquals(expected, eval(script, input));
    }

    @Test
    void inputAndOutputSchemas() throws Exception {
        String script = "from items as i select { id = i.id, alt = resolveChoice(i.value) }";
        // The same output is expected with only an input schema and with an output schema added
        // that declares both fields.
        String expected = "[{\"id\":1,\"alt\":0},{\"id\":2,\"alt\":1},{\"id\":3,\"alt\":-1}]";
        assertEquals(expected, eval(script, "values.json", "-inputSchemaFile", data("values.avsc")));
        assertEquals(expected, eval(script, "values.json", "-inputSchemaFile", data("values.avsc"),
                "-outputSchemaFile", data("values-out.avsc")));
        // An output schema lacking alt makes the run fail with an interpreter error that names the
        // field; the field is not silently dropped.
        MqlInterpreterException e = assertThrows(MqlInterpreterException.class, () -> eval(script, "values.json",
                "-inputSchemaFile", data("values.avsc"), "-outputSchemaFile", data("values-wrong-out.avsc")));
        assertEquals("The field alt is not in the expected schema.", e.getMessage());
        // a record lacking a mandatory field of the first alternative matches the second one
        assertEquals("[1]", eval("from items as i select resolveChoice(i.v)", "choice.json", "-inputSchemaFile",
                data("choice.avsc")));
    }

    /** With -javaCallAllowed: an inherited method, and an integer beyond the long range written as text. */
    @Test
    void javaCalls() throws Exception {
        // toString is inherited by HashMap rather than declared on it, so this shows that
        // inherited methods are found; the empty map prints {}.
        assertEquals("{\"m\":\"{}\"}", eval("select { m = java:call(java:new('java.util.HashMap'), 'toString') }",
                "shop.json", "-javaCallAllowed"));
        // The output schema declares v as a string, which is what lets the negated BigInteger,
        // beyond the long range, be written as text.
        Path schema = Files.write(dir.resolve("big.avsc"),
                "{\"type\":\"record\",\"name\":\"R\",\"fields\":[{\"name\":\"v\",\"type\":\"string\"}]}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"v\":\"-123456789012345678901234567890\"}", eval("select { v = java:call(java:new("
                + "'java.math.BigInteger', '123456789012345678901234567890'), 'negate') }", "shop.json", "-javaCallAllowed",
                "-outputSchemaFile", schema.toString()));
    }

    @Test
    void scriptErrors() {
        // The record is never closed, so the parser reports that the script ended and lists the
        // tokens it expected.
        MqlParserException syntax = assertThrows(MqlParserException.class,
                () -> eval("from items as i select { l = i.label", "shop.json"));
        assertEquals("Syntax error: the script ends too early, expected ',' or '}'.", syntax.getMessage());
        // Parsing succeeds, but evaluation fails on an unknown field, and the message is prefixed
        // with the record element being built.
        MqlInterpreterException path = assertThrows(MqlInterpreterException.class,
                () -> eval("from items as i select { l = i.nosuch }", "shop.json"));
        assertEquals("In element 'l': Invalid path: i.nosuch", path.getMessage());
    }

    @Test
    void missingArguments() {
        // -scriptFile is omitted entirely, and main rejects the arguments with an
        // IllegalArgumentException instead of running.
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, () -> DsqlTools
                .main(new String[] { "test", "eval", "-inputName", "in", "-inputFile", data("shop.json") }));
        assertEquals("The argument -scriptFile is mandatory.", missing.getMessage());
        // Here -inputName is directly followed by another option name, which is reported as a
        // missing value rather than taken as the value "-inputFile".
        IllegalArgumentException noValue = assertThrows(IllegalArgumentException.class,
                () -> DsqlTools.main(new String[] { "test", "eval", "-inputName", "-inputFile", data("shop.json") }));
        assertEquals("The argument -inputName needs a value.", noValue.getMessage());
    }
}

/*
 * Command-line entry point that dispatches to the DSQL evaluation tool or to the YAML schema
 * generator. main reads an optional leading "test" word and then an instruction word. It hands the
 * whole argument array to the matching config object before running the tool. When no tool runs,
 * it prints help for both tools. Outside test mode the JVM then exits with status 0, and passing
 * "test" first skips that exit.
 */
package org.talend.maplang.mql.tools;

import org.talend.maplang.mql.tools.eval.FileEval;
import org.talend.maplang.mql.tools.eval.FileEvalConfig;
import org.talend.maplang.mql.tools.yaml.YamlSchemaGenConfig;
import org.talend.maplang.mql.tools.yaml.YamlSchemaGenerator;

public class DsqlTools {

	/**
	 * Command words are matched case-sensitively; "test" is recognised only as the first word, and
	 * the instruction only right after it or at the start.
	 */
	private static final String TEST = "test";
	private static final String EVAL = "eval";
	private static final String GEN_YAML = "gen-yaml";

	public static void main(String[] args) throws Exception {
		boolean test = false;
		// Stays true unless a tool actually runs, so an unknown instruction, a missing instruction
		// or an instruction with nothing after it all end with the help text.
		boolean printHelp = true;

		// Position of the next word to inspect; for example, with args "test eval -inputName in"
		// it moves from 0 to 1 after "test" and from 1 to 2 after "eval".
		int argIndex = 0;
		if (args.length > argIndex) {
			if (TEST.equals(args[argIndex])) {
				test = true;
				argIndex++;
			}

			if (args.length > argIndex) {
				if (EVAL.equals(args[argIndex])) {
					argIndex++;
					// evaluate instruction
					if (args.length > argIndex) {
						// Reached only when at least one word follows "eval". populateArguments
						// gets the entire args array, instruction words included. setConfig must
						// come before eval, because FileEval.setConfig merges and validates the
						// settings that eval reads.
						FileEval fileEval = new FileEval();
						FileEvalConfig config = new FileEvalConfig();
						config.populateArguments(args);
						fileEval.setConfig(config);
						fileEval.eval();
						printHelp = false;
					}
				} else if (GEN_YAML.equals(args[argIndex])) {
					argIndex++;
					// gen-yaml instruction
					if (args.length > argIndex) {
						// Same sequence as for eval: the full args go into the config, then
						// setConfig, then generate; at least one word must follow "gen-yaml".
						YamlSchemaGenerator yamlSchemaGenerator = new YamlSchemaGenerator();
						YamlSchemaGenConfig config = new YamlSchemaGenConfig();
						config.populateArguments(args);
						yamlSchemaGenerator.setConfig(config);
						yamlSchemaGenerator.generate();
						printHelp = false;
					}
				}
			} // if instruction
		}
		// Both tools' help is printed together, whichever instruction was given or mistyped.
		if (printHelp) {
			System.out.println("Available tools:");
			System.out.println();
			printEvalHelp();
			System.out.println();
			printGenYamlHelp();
		}

		// System.exit(0) ends the JVM even if other threads are running; an exception thrown by a
		// tool leaves main before this line, so it never reaches this exit.
		if (!test) {
			System.exit(0);
		}
	}

	private static void printEvalHelp() {
		System.out.println("- EVAL: allows to evaluate a DSQL script");
		printEvalHelpDetails();
	}

	/**
	 * The option names, defaults and rules listed here are plain strings, so they change only when
	 * edited here alongside the evaluation config.
	 */
	private static void printEvalHelpDetails() {
		System.out.println("  Arguments are:");
		System.out.println("  -inputName: name of the input dataset (MANDATORY)");
		System.out.println("  -inputFile: path of the input data file (MANDATORY)");
		System.out.println("  -scriptFile: path of the file containing the DSQL script (MANDATORY)");
		System.out.println("  -resultFile: path of the file containing the result of the evaluation (MANDATORY)");
		System.out.println("  -javaCallAllowed: allows the use of java call in evaluated expression (OPTIONAL)");
		System.out.println(
			"  -encoding: allows to specify the encoding for input and output files (OPTIONAL, UTF-8 by default)");
		System.out.println(
			"  -interpreterType: interpreter to use, one of JSON, AVRO or GENERIC (OPTIONAL, JSON by default)");
		System.out.println(
			"  -dataFormat: data format to use with GENERIC interpreter, one of JSON, AVRO or YAML (MANDATORY if interpreterType is GENERIC, forbidden otherwise)");
		System.out.println(
			"  -inputSchemaFile: path of the input schema file, must have the .avsc extension for schemaType AVRO or the .yaml/.yml extension for schemaType YAML (OPTIONAL, computed from input data if not provided)");
		System.out.println(
				"  -outputSchemaFile: path of the output schema file, must have the .avsc extension for schemaType AVRO or the .yaml/.yml extension for schemaType YAML (OPTIONAL, computed from the DSQL script if not provided; MANDATORY for AVRO/GENERIC(AVRO) when the evaluation result is a map)");
		System.out.println(
				"  -schemaType: schema type used for inputSchemaFile/outputSchemaFile, one of AVRO or YAML (OPTIONAL, AVRO by default; YAML is only allowed when interpreterType is GENERIC and dataFormat is JSON or YAML; AVRO schema files must have the .avsc extension, YAML schema files must have the .yaml or .yml extension; dataFormat YAML always uses a YAML schema regardless of this argument)");
		System.out.println(" Notes:");
		System.out.println(
			"  - when interpreterType is AVRO or GENERIC with dataFormat AVRO, the result is written as a binary Avro container file");
		System.out.println(" Example:");
		System.out.println(
			"  java -jar ./org.talend.maplang.mql.tools-1.X.Y-jar-with-dependencies.jar eval -inputName in -inputFile /temp/input.json -scriptFile /temp/script.mql -resultFile /temp/result.json");
		System.out.println(
			"  java -jar ./org.talend.maplang.mql.tools-1.X.Y-jar-with-dependencies.jar eval -inputName in -inputFile /temp/input.avro -scriptFile /temp/script.mql -resultFile /temp/result.avro -interpreterType AVRO -inputSchemaFile /temp/input.avsc -outputSchemaFile /temp/output.avsc");
		System.out.println(
			"  java -jar ./org.talend.maplang.mql.tools-1.X.Y-jar-with-dependencies.jar eval -inputName in -inputFile /temp/input.json -scriptFile /temp/script.mql -resultFile /temp/result.json -interpreterType GENERIC -dataFormat JSON");
		System.out.println(
				"  java -jar ./org.talend.maplang.mql.tools-1.X.Y-jar-with-dependencies.jar eval -inputName in -inputFile /temp/input.json -scriptFile /temp/script.mql -resultFile /temp/result.json -interpreterType GENERIC -dataFormat JSON -schemaType YAML -inputSchemaFile /temp/input.yaml -outputSchemaFile /temp/output.yaml");
		System.out.println(
				"  java -jar ./org.talend.maplang.mql.tools-1.X.Y-jar-with-dependencies.jar eval -inputName in -inputFile /temp/input.yaml -scriptFile /temp/script.mql -resultFile /temp/result.yaml -interpreterType GENERIC -dataFormat YAML");
	}

	private static void printGenYamlHelp() {
		System.out.println(
			"- GEN-YAML: allows to generate a YAML schema from a JSON file or from an Avro schema file");
		printGenYamlHelpDetails();
	}

	/**
	 * Describes the two mutually exclusive inputs of the YAML generator; like the eval help, it is
	 * static text only.
	 */
	private static void printGenYamlHelpDetails() {
		System.out.println("  Arguments are:");
		System.out.println(
			"  -jsonFile: path of the input JSON file, whose schema will be inferred and converted to YAML (MANDATORY unless -avscFile is provided, mutually exclusive with -avscFile)");
		System.out.println(
			"  -avscFile: path of the input Avro schema file, must have the .avsc extension, converted to YAML (MANDATORY unless -jsonFile is provided, mutually exclusive with -jsonFile)");
		System.out.println(
			"  -yamlFile: path of the file containing the generated YAML schema (MANDATORY)");
		System.out.println(
			"  -encoding: allows to specify the encoding for input and output files (OPTIONAL, UTF-8 by default)");
		System.out.println(" Examples:");
		System.out.println(
			"  java -jar ./org.talend.maplang.mql.tools-1.X.Y-jar-with-dependencies.jar gen-yaml -jsonFile /temp/input.json -yamlFile /temp/schema.yaml");
		System.out.println(
			"  java -jar ./org.talend.maplang.mql.tools-1.X.Y-jar-with-dependencies.jar gen-yaml -avscFile /temp/input.avsc -yamlFile /temp/schema.yaml");
	}

}

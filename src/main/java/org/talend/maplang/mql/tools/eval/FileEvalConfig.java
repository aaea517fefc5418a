/*
 * Holds the settings for one file-based evaluation run: the input name, the input, script, result
 * and optional schema file paths, the encoding, whether Java calls are allowed, and the
 * interpreter type, data format and schema type. Values come in through the two set overloads,
 * keyed by the ToolArgument constants listed in ARGUMENTS, or are copied in full from another
 * instance by the copy constructor or apply. validate first checks how interpreter type, data
 * format and schema type combine, then checks schema file extensions against
 * getEffectiveSchemaType. It should therefore run only after every value has been set.
 */
package org.talend.maplang.mql.tools.eval;

import org.talend.maplang.common.tool.AbstractToolConfig;
import org.talend.maplang.common.tool.ToolArgument;
import org.talend.maplang.mql.tools.Messages;

public class FileEvalConfig extends AbstractToolConfig {
    public static final ToolArgument INPUT_NAME = new ToolArgument("inputName", true, false);
    public static final ToolArgument INPUT_FILE = new ToolArgument("inputFile", true, false);
    public static final ToolArgument SCRIPT_FILE = new ToolArgument("scriptFile", true, false);
    public static final ToolArgument RESULT_FILE = new ToolArgument("resultFile", true, false);
    public static final ToolArgument JAVA_CALL_ALLOWED = new ToolArgument("javaCallAllowed", false, true);
    public static final ToolArgument ENCODING = new ToolArgument("encoding", true, true);
    public static final ToolArgument INPUT_SCHEMA_FILE = new ToolArgument("inputSchemaFile", true, true);
    public static final ToolArgument OUTPUT_SCHEMA_FILE = new ToolArgument("outputSchemaFile", true, true);
    public static final ToolArgument INTERPRETER_TYPE = new ToolArgument("interpreterType", true, true);
    public static final ToolArgument DATA_FORMAT = new ToolArgument("dataFormat", true, true);
    public static final ToolArgument SCHEMA_TYPE = new ToolArgument("schemaType", true, true);

    /**
     * Returned by getArguments. Both set overloads match arguments by identity (==), so only these
     * exact constant instances are recognised.
     */
    private static final ToolArgument[] ARGUMENTS = new ToolArgument[] {
        INPUT_NAME,
        INPUT_FILE,
        SCRIPT_FILE,
        RESULT_FILE,
        JAVA_CALL_ALLOWED,
        ENCODING,
        INPUT_SCHEMA_FILE,
        OUTPUT_SCHEMA_FILE,
        INTERPRETER_TYPE,
        DATA_FORMAT,
        SCHEMA_TYPE
    };

    public static final String AVRO_SCHEMA_EXTENSION = ".avsc";
    public static final String[] YAML_SCHEMA_EXTENSIONS = new String[] { ".yaml", ".yml" };

    public enum InterpreterType {
        JSON, AVRO, GENERIC
    }

    public enum DataFormat {
        JSON, AVRO, YAML
    }

    public enum SchemaType {
        AVRO, YAML
    }

    private String inputName;
    private String inputFilePath;
    private String scriptFilePath;
    private String resultFilePath;
    private String encoding;
    /**
     * Stays false unless the value-less set overload receives JAVA_CALL_ALLOWED or
     * setJavaCallAllowed is called.
     */
    private boolean javaCallAllowed = false;
    private String inputSchemaFilePath;
    private String outputSchemaFilePath;
    /**
     * Defaults to JSON; setInterpreterType(null) also resets it to JSON, so the field is never
     * null.
     */
    private InterpreterType interpreterType = InterpreterType.JSON;
    /**
     * Has no default; null means no format was given, which validate accepts only when the
     * interpreter type is not GENERIC.
     */
    private DataFormat dataFormat;
    private SchemaType schemaType = SchemaType.AVRO;

    public FileEvalConfig() {
    }

    public FileEvalConfig(FileEvalConfig config) {
        copyConfig(config);
    }

    public void apply(FileEvalConfig config) {
        copyConfig(config);
    }

    /**
     * Reads through the getters, so a source whose encoding is null gives the copy an explicit
     * "UTF-8" instead of null.
     */
    private void copyConfig(FileEvalConfig config) {
        this.inputName = config.getInputName();
        this.inputFilePath = config.getInputFilePath();
        this.scriptFilePath = config.getScriptFilePath();
        this.resultFilePath = config.getResultFilePath();
        this.encoding = config.getEncoding();
        this.javaCallAllowed = config.isJavaCallAllowed();
        this.inputSchemaFilePath = config.getInputSchemaFilePath();
        this.outputSchemaFilePath = config.getOutputSchemaFilePath();
        this.interpreterType = config.getInterpreterType();
        this.dataFormat = config.getDataFormat();
        this.schemaType = config.getSchemaType();
 
    }

    @Override
    protected ToolArgument[] getArguments() {
        return ARGUMENTS;
    }

    @Override
    protected String getMessage(String msgId, Object... args) {
        return Messages.getMessage(msgId, args);
    }

    /**
     * Value-less overload: only JAVA_CALL_ALLOWED has an effect here, and any other argument is
     * ignored.
     */
    @Override
    protected void set(ToolArgument arg) {
        if (arg == JAVA_CALL_ALLOWED) {
            setJavaCallAllowed(true);
        }
    }

    @Override
    protected void set(ToolArgument arg, String value) {
        if (arg == INPUT_NAME) {
            setInputName(value);
        } else if (arg == INPUT_FILE) {
            setInputFilePath(value);
        } else if (arg == SCRIPT_FILE) {
            setScriptFilePath(value);
        } else if (arg == RESULT_FILE) {
            setResultFilePath(value);
        } else if (arg == ENCODING) {
            setEncoding(value);
        } else if (arg == INPUT_SCHEMA_FILE) {
            setInputSchemaFilePath(value);
        } else if (arg == OUTPUT_SCHEMA_FILE) {
            setOutputSchemaFilePath(value);
        } else if (arg == INTERPRETER_TYPE) {
            // The value is upper-cased before Enum.valueOf, so "generic" maps to GENERIC; an
            // unknown name makes valueOf throw IllegalArgumentException.
            setInterpreterType(InterpreterType.valueOf(value.toUpperCase()));
        } else if (arg == DATA_FORMAT) {
            setDataFormat(DataFormat.valueOf(value.toUpperCase()));
        } else if (arg == SCHEMA_TYPE) {
            setSchemaType(SchemaType.valueOf(value.toUpperCase()));
        }
    }

    /**
     * Data format and GENERIC go together: interpreter JSON with format AVRO fails as not allowed,
     * and GENERIC with no format fails as mandatory.
     */
    public void validate() {
        if (dataFormat != null) {
            if (interpreterType != InterpreterType.GENERIC) {
                throw new IllegalArgumentException(Messages.getMessage("FileEvalConfig.dataFormatNotAllowed"));
            }
        } else {
            if (interpreterType == InterpreterType.GENERIC) {
                throw new IllegalArgumentException(Messages.getMessage("FileEvalConfig.dataFormatMandatory"));
            }
        }
        // A YAML schema type needs the GENERIC interpreter with JSON or YAML data; for example,
        // GENERIC with AVRO data and schema type YAML is rejected.
        if (schemaType == SchemaType.YAML) {
            if (interpreterType != InterpreterType.GENERIC || (dataFormat != DataFormat.JSON && dataFormat != DataFormat.YAML)) {
                throw new IllegalArgumentException(Messages.getMessage("FileEvalConfig.schemaTypeYamlNotAllowed"));
            }
        }
        // Runs after the type checks above because the expected extension depends on
        // getEffectiveSchemaType; a null path is skipped.
        checkSchemaFileExtension(inputSchemaFilePath);
        checkSchemaFileExtension(outputSchemaFilePath);
    }

    /**
     * YAML data forces a YAML schema whatever schemaType holds. For example, format YAML with
     * schemaType AVRO returns YAML, so an .avsc schema file is then rejected.
     */
    public SchemaType getEffectiveSchemaType() {
        if (dataFormat == DataFormat.YAML) {
            return SchemaType.YAML;
        }
        return schemaType;
    }

    /**
     * The path is lower-cased before comparing, so "Out.YML" passes as YAML and "in.AVSC" passes
     * as Avro; the YAML error message lists ".yaml, .yml".
     */
    private void checkSchemaFileExtension(String schemaFilePath) {
        if (schemaFilePath == null) {
            return;
        }
        String lowerCasePath = schemaFilePath.toLowerCase();
        if (getEffectiveSchemaType() == SchemaType.YAML) {
            for (String extension : YAML_SCHEMA_EXTENSIONS) {
                if (lowerCasePath.endsWith(extension)) {
                    return;
                }
            }
            throw new IllegalArgumentException(Messages.getMessage("FileEvalConfig.invalidYamlSchemaFileExtension", schemaFilePath,
                    String.join(", ", YAML_SCHEMA_EXTENSIONS)));
        } else if (!lowerCasePath.endsWith(AVRO_SCHEMA_EXTENSION)) {
            throw new IllegalArgumentException(
                    Messages.getMessage("FileEvalConfig.invalidSchemaFileExtension", schemaFilePath, AVRO_SCHEMA_EXTENSION));
        }
    }

    public String getInputName() {
        return inputName;
    }

    public void setInputName(String inputName) {
        this.inputName = inputName;
    }

    public String getInputFilePath() {
        return inputFilePath;
    }

    public void setInputFilePath(String inputFilePath) {
        this.inputFilePath = inputFilePath;
    }

    public String getScriptFilePath() {
        return scriptFilePath;
    }

    public void setScriptFilePath(String scriptFilePath) {
        this.scriptFilePath = scriptFilePath;
    }

    public String getResultFilePath() {
        return resultFilePath;
    }

    public void setResultFilePath(String resultFilePath) {
        this.resultFilePath = resultFilePath;
    }

    public String getEncoding() {
        // A null encoding is reported as "UTF-8", so callers always receive a charset name.
        return encoding != null ? encoding : "UTF-8" ;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public boolean isJavaCallAllowed() {
        return javaCallAllowed;
    }

    public void setJavaCallAllowed(boolean javaCallAllowed) {
        this.javaCallAllowed = javaCallAllowed;
    }

    public String getInputSchemaFilePath() {
        return inputSchemaFilePath ;
    }

    public void setInputSchemaFilePath(String inputSchemaFilePath) {
        this.inputSchemaFilePath = inputSchemaFilePath;
    }

    public String getOutputSchemaFilePath() {
        return outputSchemaFilePath;
    }

    public void setOutputSchemaFilePath(String outputSchemaFilePath) {
        this.outputSchemaFilePath = outputSchemaFilePath;
    }

    public InterpreterType getInterpreterType() {
        return interpreterType;
    }

    public void setInterpreterType(InterpreterType interpreterType) {
        this.interpreterType = interpreterType != null ? interpreterType : InterpreterType.JSON;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(DataFormat dataFormat) {
        this.dataFormat = dataFormat;
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    public void setSchemaType(SchemaType schemaType) {
        // Null resets the type to AVRO, so the field is never null.
        this.schemaType = schemaType != null ? schemaType : SchemaType.AVRO;
    }
}

/*
 * Holds the settings for producing a YAML schema from one source: either a JSON sample file or an
 * Avro .avsc schema file. It also keeps the YAML output path and the text encoding. Values come in
 * through set(arg, value), keyed by the ToolArgument constants, or are copied from another
 * instance. validate enforces that exactly one source is given and that an Avro source ends in
 * .avsc.
 */
package org.talend.maplang.mql.tools.yaml;

import org.talend.maplang.common.tool.AbstractToolConfig;
import org.talend.maplang.common.tool.ToolArgument;
import org.talend.maplang.mql.tools.Messages;

public class YamlSchemaGenConfig extends AbstractToolConfig {
    /**
     * Name under which YamlSchemaGenerator reads the JSON sample datum.
     */
    public static final String DEFAULT_INPUT_NAME = "in";

    public static final String AVRO_SCHEMA_EXTENSION = ".avsc";

    public static final ToolArgument JSON_FILE = new ToolArgument("jsonFile", true, true);
    public static final ToolArgument AVSC_FILE = new ToolArgument("avscFile", true, true);
    public static final ToolArgument YAML_FILE = new ToolArgument("yamlFile", true, false);
    public static final ToolArgument ENCODING = new ToolArgument("encoding", true, true);

    private static final ToolArgument[] ARGUMENTS = new ToolArgument[] {
        JSON_FILE,
        AVSC_FILE,
        YAML_FILE,
        ENCODING
    };

    private String jsonFilePath;
    private String avscFilePath;
    private String yamlFilePath;
    private String encoding;

    public YamlSchemaGenConfig() {
    }

    public YamlSchemaGenConfig(YamlSchemaGenConfig config) {
        copyConfig(config);
    }

    public void apply(YamlSchemaGenConfig config) {
        copyConfig(config);
    }

    /**
     * Copies through getters, so a null encoding becomes an explicit "UTF-8" in the copy.
     */
    private void copyConfig(YamlSchemaGenConfig config) {
        this.jsonFilePath = config.getJsonFilePath();
        this.avscFilePath = config.getAvscFilePath();
        this.yamlFilePath = config.getYamlFilePath();
        this.encoding = config.getEncoding();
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
     * None of this tool's arguments is a value-less flag, so nothing is set here.
     */
    @Override
    protected void set(ToolArgument arg) {
    }

    @Override
    protected void set(ToolArgument arg, String value) {
        if (arg == JSON_FILE) {
            setJsonFilePath(value);
        } else if (arg == AVSC_FILE) {
            setAvscFilePath(value);
        } else if (arg == YAML_FILE) {
            setYamlFilePath(value);
        } else if (arg == ENCODING) {
            setEncoding(value);
        }
    }

    /**
     * Either source alone is valid, but neither or both throws. The .avsc check ignores case, so
     * "s.AVSC" passes. The YAML output path is not checked here.
     */
    public void validate() {
        if (jsonFilePath == null && avscFilePath == null) {
            throw new IllegalArgumentException(Messages.getMessage("YamlSchemaGenConfig.jsonOrAvscFileMandatory"));
        }
        if (jsonFilePath != null && avscFilePath != null) {
            throw new IllegalArgumentException(Messages.getMessage("YamlSchemaGenConfig.jsonAndAvscFileExclusive"));
        }
        if (avscFilePath != null && !avscFilePath.toLowerCase().endsWith(AVRO_SCHEMA_EXTENSION)) {
            throw new IllegalArgumentException(Messages.getMessage("YamlSchemaGenConfig.invalidAvscFileExtension",
                    avscFilePath, AVRO_SCHEMA_EXTENSION));
        }
    }

    public String getJsonFilePath() {
        return jsonFilePath;
    }

    public void setJsonFilePath(String jsonFilePath) {
        this.jsonFilePath = jsonFilePath;
    }

    public String getAvscFilePath() {
        return avscFilePath;
    }

    public void setAvscFilePath(String avscFilePath) {
        this.avscFilePath = avscFilePath;
    }

    public String getYamlFilePath() {
        return yamlFilePath;
    }

    public void setYamlFilePath(String yamlFilePath) {
        this.yamlFilePath = yamlFilePath;
    }

    public String getEncoding() {
        // A null encoding is reported as "UTF-8".
        return encoding != null ? encoding : "UTF-8" ;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}

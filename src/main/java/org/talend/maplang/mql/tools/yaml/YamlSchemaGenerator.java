/*
 * Generates a YAML schema file from one of two sources. generate reads an Avro schema when an
 * .avsc path is configured and a JSON sample otherwise, and turns either into an MqlSchema.
 * writeYamlSchema then converts that schema through CustomSchemaBuilder into a YamlSchema and
 * writes its text to the configured YAML path. The configuration is held in an instance this class
 * owns, so setConfig must be called before generate; generate itself does not call validate.
 */
package org.talend.maplang.mql.tools.yaml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.avro.Schema;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.json.JsonDatumReader;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreterContextFactory;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.SchemaContext;
import org.talend.maplang.mql.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.schema.impl.CustomSchemaBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilderMode;
import org.talend.maplang.mql.schema.yaml.YamlSchema;
import org.talend.maplang.mql.schema.yaml.YamlSchemaBuilder;
import org.talend.maplang.mql.schema.yaml.YamlSchemaWriter;
import org.talend.maplang.mql.tools.AbstractDsqlTool;

public class YamlSchemaGenerator extends AbstractDsqlTool {
    /**
     * Owned instance that setConfig copies values into; it is never replaced, so later changes to
     * the caller's object have no effect here.
     */
    private YamlSchemaGenConfig config = new YamlSchemaGenConfig();

    public void setConfig(YamlSchemaGenConfig config) {
        this.config.apply(config);
    }

    @Override
    protected Charset getCharset() {
        // Uses the configured encoding or "UTF-8"; Charset.forName throws for an unknown charset
        // name.
        return Charset.forName(config.getEncoding());
    }

    public void generate() throws IOException {
        // The Avro source takes precedence: if both paths were set without validate, the JSON path
        // is ignored.
        if (config.getAvscFilePath() != null) {
            generateFromAvscFile();
        } else {
            generateFromJsonFile();
        }
    }

    private void generateFromJsonFile() throws IOException {
        JsonMqlInterpreterContext context = JsonMqlInterpreterContextFactory.create();
        JsonDatumReader jsonReader = new JsonDatumReader(context);
        // FULL mode is set before reading, because the schema taken from the datum below is built
        // by this reader.
        jsonReader.setMqlSchemaBuilderMode(MqlSchemaBuilderMode.FULL);
        // try-with-resources closes the stream only after the YAML has been written.
        try(InputStream in = getInputStream(config.getJsonFilePath())) {
            MqlDatum jsonDatum = jsonReader.readJsonDatum(YamlSchemaGenConfig.DEFAULT_INPUT_NAME, in, config.getEncoding());
            MqlSchema mqlSchema = jsonDatum.getMqlSchema();
            writeYamlSchema(mqlSchema, context);
        }
    }

    private void generateFromAvscFile() throws IOException {
        JsonMqlInterpreterContext context = JsonMqlInterpreterContextFactory.create();
        try(InputStream in = getInputStream(config.getAvscFilePath())) {
            // The Avro parser reads the schema definition from the stream and throws on malformed
            // input before anything is written.
            Schema avroSchema = new Schema.Parser().parse(in);
            MqlSchema mqlSchema = AvroSchemaUtils.toMqlSchema(context, avroSchema);
            writeYamlSchema(mqlSchema, context);
        }
    }

    private void writeYamlSchema(MqlSchema mqlSchema, SchemaContext context) throws IOException {
        YamlSchema yamlSchema = toYamlSchema(mqlSchema, context);
        YamlSchemaWriter yamlWriter = new YamlSchemaWriter();
        String yaml = yamlWriter.write(yamlSchema);
        writeTextResult(yaml, config.getYamlFilePath());
    }

    private YamlSchema toYamlSchema(MqlSchema mqlSchema, SchemaContext context) {
        YamlSchemaBuilder yamlSchemaBuilder = new YamlSchemaBuilder();
        // The schema context is paired with a YamlSchemaBuilder, so that building from the
        // MqlSchema yields a YamlSchema.
        CustomSchemaBuilder<YamlSchema> builder = new CustomSchemaBuilder<>(context, yamlSchemaBuilder);
        return builder.buildSchema(mqlSchema);
    }
}

package org.talend.maplang.mql.datum.yaml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.json.JsonMqlReader;
import org.talend.maplang.mql.datum.json.Messages;
import org.talend.maplang.mql.schema.MqlSchema;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

/**
 * Reads a YAML document into the JSON value model: the YAML mappings, sequences and scalars are the
 * records, arrays and values of JSON (dates stay strings).
 */
public class YamlMqlReader extends JsonMqlReader {

    @Override
    public MqlDatum readInput(DatumContext context, String name, InputStream inputStream, String encoding,
            MqlSchema inputMqlSchema, Object inputSchema) {
        String json;
        try (InputStreamReader reader = new InputStreamReader(inputStream, encoding)) {
            json = new ObjectMapper().writeValueAsString(new YAMLMapper().readTree(reader));
        } catch (IOException e) {
            throw new MqlDatumException(Messages.getMessage("YamlMqlReader.invalidYaml", e.getMessage()), e);
        }
        return readInput(context, name, json, inputMqlSchema, inputSchema);
    }
}

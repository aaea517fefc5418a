package org.talend.maplang.mql.datum.yaml;

import java.io.IOException;

import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.json.JsonMqlWriter;
import org.talend.maplang.mql.datum.json.Messages;
import org.talend.maplang.mql.schema.MqlSchema;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

/**
 * Writes a value of the JSON value model as a YAML document.
 */
public class YamlMqlWriter extends JsonMqlWriter {

    @Override
    public String writeOutput(DatumContext context, Object output, MqlSchema outputMqlSchema, Object outputSchema) {
        String json = super.writeOutput(context, output, outputMqlSchema, outputSchema);
        try {
            return new YAMLMapper().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
                    .writeValueAsString(new ObjectMapper().readTree(json));
        } catch (IOException e) {
            throw new MqlDatumException(e.getMessage(), e);
        }
    }
}

package org.talend.maplang.mql.datum.yaml;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlWriter;
import org.talend.maplang.mql.datum.json.model.JsonArray;
import org.talend.maplang.mql.datum.json.model.JsonRecord;
import org.talend.maplang.mql.schema.MqlSchema;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Writes a value of the JSON model as a YAML block document: records as mappings (fields in
 * order), arrays as sequences, strings quoted where YAML would read them as another type, decimals without exponent, and any other value (e.g. a date) as
 * the string of its text, as the JSON writer does.
 */
public class YamlMqlWriter implements MqlWriter {

    @Override
    public String writeOutput(DatumContext context, Object output, MqlSchema outputMqlSchema, Object outputSchema) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        Representer representer = new Representer(options) {
            {
                // a decimal with no fraction is written as an integer, as in JSON text
                representers.put(BigDecimal.class, data -> {
                    String text = ((BigDecimal) data).toPlainString();
                    return representScalar(text.indexOf('.') < 0 ? Tag.INT : Tag.FLOAT, text);
                });
            }
        };
        return new Yaml(representer, options).dump(toYaml(output));
    }

    private static Object toYaml(Object value) {
        if (value instanceof JsonRecord record) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> field : record.fieldSet()) {
                map.put(field.getKey(), toYaml(field.getValue()));
            }
            return map;
        } else if (value instanceof JsonArray array) {
            List<Object> list = new ArrayList<>();
            for (Object item : array.getItems()) {
                list.add(toYaml(item));
            }
            return list;
        } else if (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer
                || value instanceof Long || value instanceof BigInteger || value instanceof BigDecimal
                || value instanceof Double || value instanceof Float) {
            return value;
        }
        return value.toString();
    }
}

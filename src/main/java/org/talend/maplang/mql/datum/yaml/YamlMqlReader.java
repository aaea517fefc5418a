package org.talend.maplang.mql.datum.yaml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.MqlReader;
import org.talend.maplang.mql.datum.json.JsonMqlReader;
import org.talend.maplang.mql.datum.json.model.JsonArray;
import org.talend.maplang.mql.datum.json.model.JsonRecord;
import org.talend.maplang.mql.datum.json.model.JsonValueUtil;
import org.talend.maplang.mql.schema.MqlSchema;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.AbstractConstruct;
import org.yaml.snakeyaml.constructor.Construct;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Reads a YAML document as JSON values: mappings become records, sequences arrays, and scalars
 * strings, numbers, booleans or null, as YAML resolves them (decimals keep their digits,
 * timestamps stay text as JSON has no date); mapping keys are field names, taken as written. The values are then read by the JSON reader, which
 * builds their MQL schema or checks them against the given one.
 */
public class YamlMqlReader implements MqlReader {

    private final JsonMqlReader jsonMqlReader = new JsonMqlReader();

    @Override
    public MqlDatum readInput(DatumContext context, String name, InputStream inputStream, String encoding,
            MqlSchema inputMqlSchema, Object inputSchema) {
        // The stream is closed once read.
        try (Reader reader = new InputStreamReader(inputStream, Charset.forName(encoding))) {
            return readInput(context, name, reader, inputMqlSchema, inputSchema);
        } catch (IOException e) {
            throw new MqlDatumException(Messages.getMessage("YamlMqlReader.inputStreamClosingError"), e); //$NON-NLS-1$
        }
    }

    /**
     * The input is a YAML text, as a String or a Reader.
     */
    @Override
    public MqlDatum readInput(DatumContext context, String name, Object input, MqlSchema inputMqlSchema,
            Object inputSchema) {
        Reader reader;
        if (input instanceof String s) {
            reader = new StringReader(s);
        } else if (input instanceof Reader r) {
            reader = r;
        } else {
            throw new MqlDatumException(
                    Messages.getMessage("YamlMqlReader.unsupportedInput", input.getClass().getName())); //$NON-NLS-1$
        }
        Object value;
        try {
            value = new Yaml(new YamlValueConstructor()).load(reader);
        } catch (YAMLException e) {
            throw new MqlDatumException(Messages.getMessage("YamlMqlReader.invalidYaml", e.getMessage()), e); //$NON-NLS-1$
        }
        return jsonMqlReader.readInput(context, name, JsonValueUtil.json2string(toJson(value)), inputMqlSchema,
                inputSchema);
    }

    private static Object toJson(Object value) {
        if (value instanceof Map<?, ?> map) {
            JsonRecord record = new JsonRecord();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                record.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return record;
        } else if (value instanceof List<?> list) {
            JsonArray array = new JsonArray();
            for (Object item : list) {
                array.add(toJson(item));
            }
            return array;
        }
        return value;
    }

    /**
     * The safe constructor of SnakeYAML, with decimals as BigDecimal and timestamps as their text.
     */
    private static class YamlValueConstructor extends SafeConstructor {

        YamlValueConstructor() {
            super(new LoaderOptions());
            Construct floatConstruct = yamlConstructors.get(Tag.FLOAT);
            yamlConstructors.put(Tag.FLOAT, new AbstractConstruct() {
                @Override
                public Object construct(Node node) {
                    try {
                        return new BigDecimal(((ScalarNode) node).getValue().replace("_", "")); //$NON-NLS-1$ //$NON-NLS-2$
                    } catch (NumberFormatException e) {
                        // .inf, .nan and sexagesimal numbers
                        return floatConstruct.construct(node);
                    }
                }
            });
            yamlConstructors.put(Tag.TIMESTAMP, yamlConstructors.get(Tag.STR));
        }

        /**
         * Keys are names, as in JSON: a scalar key is the text written ("no" or "1" stay text),
         * merge keys ("<<") aside.
         */
        @Override
        protected void constructMapping2ndStep(MappingNode node, Map<Object, Object> mapping) {
            for (NodeTuple tuple : node.getValue()) {
                if (tuple.getKeyNode() instanceof ScalarNode key && !Tag.MERGE.equals(key.getTag())) {
                    key.setTag(Tag.STR);
                }
            }
            super.constructMapping2ndStep(node, mapping);
        }
    }
}

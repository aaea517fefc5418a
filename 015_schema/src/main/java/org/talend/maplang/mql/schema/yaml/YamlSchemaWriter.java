package org.talend.maplang.mql.schema.yaml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Writes a schema in the format {@link YamlSchemaParser} reads: a schema with nothing but its type
 * is written as the type name alone.
 */
public class YamlSchemaWriter {

    public String write(YamlSchema schema) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndicatorIndent(2);
        options.setIndentWithIndicator(true);
        return new Yaml(options).dump(toNode(schema));
    }

    private Object toNode(YamlSchema schema) {
        Map<String, Object> map = new LinkedHashMap<>();
        putSchema(map, schema);
        return map.size() == 1 ? schema.getType() : map;
    }

    private void putSchema(Map<String, Object> map, YamlSchema schema) {
        map.put("type", schema.getType());
        if (schema.getReferencedSchema() != null) {
            return;
        }
        switch (schema.getType()) {
        case YamlSchema.RECORD:
            putName(map, schema);
            List<Object> fields = new ArrayList<>();
            for (YamlSchema.Field field : schema.getFields()) {
                Map<String, Object> fieldMap = new LinkedHashMap<>();
                fieldMap.put("name", field.getName());
                if (field.getOriginalName() != null) {
                    fieldMap.put("originalName", field.getOriginalName());
                }
                if (field.isOptional()) {
                    fieldMap.put("optional", true);
                }
                fieldMap.put("type", toNode(field.getSchema()));
                fields.add(fieldMap);
            }
            map.put("fields", fields);
            break;
        case YamlSchema.ARRAY:
            map.put("items", toNode(schema.getItems()));
            break;
        case YamlSchema.MAP:
            map.put("values", toNode(schema.getValues()));
            break;
        case YamlSchema.CHOICE:
            List<Object> types = new ArrayList<>();
            for (YamlSchema type : schema.getTypes()) {
                types.add(toNode(type));
            }
            map.put("types", types);
            break;
        case YamlSchema.ENUM:
            putName(map, schema);
            if (schema.getSymbolType() != null && !"string".equals(schema.getSymbolType().getType())) {
                map.put("symbolType", toNode(schema.getSymbolType()));
            }
            map.put("symbols", new ArrayList<>(schema.getSymbols()));
            break;
        case YamlSchema.DECIMAL:
            if (schema.getScale() != null) {
                map.put("scale", schema.getScale());
            }
            break;
        default:
            break;
        }
    }

    private void putName(Map<String, Object> map, YamlSchema schema) {
        if (schema.getName() != null) {
            map.put("name", schema.getName());
        }
    }
}

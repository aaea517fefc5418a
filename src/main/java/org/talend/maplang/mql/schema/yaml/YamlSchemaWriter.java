/*
 * Turns a YamlSchema tree into nested LinkedHashMaps, lists and strings, then has SnakeYAML dump
 * them in block style. Insertion order fixes the key order: type first, then the kind's members;
 * for fields it is name, originalName, optional, then type. The key names are the parser's own
 * constants, so the output can be read back with YamlSchemaParser.
 */
package org.talend.maplang.mql.schema.yaml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Writes a YAML schema as text in the format YamlSchemaParser reads. A schema with nothing but its
 * type is written as the bare type name, any other as a mapping; keys are written only when set,
 * and an enum's symbol type only when it is not string.
 */
public class YamlSchemaWriter {

    public String write(YamlSchema schema) {
        DumperOptions options = new DumperOptions();
        // Block style with indicator indent 2 and indentWithIndicator writes list dashes indented
        // under their parent key; turning off line splitting keeps long values on one line.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setIndicatorIndent(2);
        options.setIndentWithIndicator(true);
        options.setSplitLines(false);
        return new Yaml(options).dump(toYaml(schema));
    }

    private Object toYaml(YamlSchema schema) {
        Map<String, Object> yaml = new LinkedHashMap<>();
        // The type goes in first so that it leads each mapping and so that the size check below
        // can detect a schema with nothing else set.
        yaml.put(YamlSchemaParser.TYPE, schema.getType());
        if (schema.isRecord()) {
            putIfSet(yaml, YamlSchemaParser.NAME, schema.getName());
            List<Object> fields = new ArrayList<>();
            for (YamlSchema.Field field : schema.getFields()) {
                fields.add(toYaml(field));
            }
            yaml.put(YamlSchemaParser.FIELDS, fields);
        } else if (schema.isArray()) {
            yaml.put(YamlSchemaParser.ITEMS, toYaml(schema.getItems()));
        } else if (schema.isMap()) {
            yaml.put(YamlSchemaParser.VALUES, toYaml(schema.getValues()));
        } else if (schema.isChoice()) {
            List<Object> types = new ArrayList<>();
            for (YamlSchema type : schema.getTypes()) {
                types.add(toYaml(type));
            }
            yaml.put(YamlSchemaParser.TYPES, types);
        } else if (schema.isEnum()) {
            putIfSet(yaml, YamlSchemaParser.NAME, schema.getName());
            // A string symbol type is left out because the parser falls back to string when
            // symbolType is absent.
            if (!YamlSchema.STRING.equals(schema.getSymbolType().getType())) {
                yaml.put(YamlSchemaParser.SYMBOL_TYPE, toYaml(schema.getSymbolType()));
            }
            yaml.put(YamlSchemaParser.SYMBOLS, new ArrayList<>(schema.getSymbols()));
        } else {
            // This branch covers primitives, unknown and references; only scale can be set on
            // them.
            putIfSet(yaml, YamlSchemaParser.SCALE, schema.getScale());
        }
        // {type: long} collapses to "long", while a decimal with scale 2 stays a mapping; records
        // and enums always add fields or symbols and so never collapse.
        return yaml.size() == 1 ? schema.getType() : yaml;
    }

    private Map<String, Object> toYaml(YamlSchema.Field field) {
        Map<String, Object> yaml = new LinkedHashMap<>();
        yaml.put(YamlSchemaParser.NAME, field.getName());
        putIfSet(yaml, YamlSchemaParser.ORIGINAL_NAME, field.getOriginalName());
        if (field.isOptional()) {
            // false is not written because the parser treats an absent optional key as false.
            yaml.put(YamlSchemaParser.OPTIONAL, true);
        }
        yaml.put(YamlSchemaParser.TYPE, toYaml(field.getSchema()));
        return yaml;
    }

    private static void putIfSet(Map<String, Object> yaml, String key, Object value) {
        if (value != null) {
            yaml.put(key, value);
        }
    }
}

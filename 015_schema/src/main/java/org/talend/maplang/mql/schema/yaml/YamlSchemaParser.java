package org.talend.maplang.mql.schema.yaml;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.schema.Messages;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads a YAML schema file (UTF-8). A schema is either a type name alone ("string") or a mapping
 * with a "type" and the keys of that type:
 * <ul>
 * <li>record: "name" (optional), "fields": a list of mappings, each with "name", optional
 * "originalName" and "optional: true", and "type": the schema of the field</li>
 * <li>array: "items"; map: "values"; choice: "types" (a list of schemas)</li>
 * <li>enum: "name" (optional), "symbols" (a list), "symbolType" (default string)</li>
 * <li>decimal: "scale" (optional)</li>
 * </ul>
 * A type may also be the name of a record or enum defined before it, or inside whose definition it
 * stands (a recursive record).
 */
public class YamlSchemaParser {

    /** The named records and enums met so far */
    private Map<String, YamlSchema> namedSchemas;

    public YamlSchema parse(InputStream in) {
        namedSchemas = new HashMap<>();
        Object document;
        try {
            document = new Yaml(new SafeConstructor(new LoaderOptions()))
                    .load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (YAMLException e) {
            throw new MqlSchemaException(Messages.getMessage("YamlSchema.invalidYaml", e.getMessage()), e);
        }
        return parseSchema(document);
    }

    private YamlSchema parseSchema(Object node) {
        if (node instanceof String) {
            return newSchema((String) node);
        }
        if (!(node instanceof Map)) {
            throw new MqlSchemaException(Messages.getMessage("YamlSchema.invalidSchema", node));
        }
        Map<?, ?> map = (Map<?, ?>) node;
        Object type = map.get("type");
        if (!(type instanceof String)) {
            throw new MqlSchemaException(Messages.getMessage("YamlSchema.missingType", map));
        }
        YamlSchema schema = newSchema((String) type);
        switch (schema.getType()) {
        case YamlSchema.RECORD:
            schema.setName(getString(map, "name"));
            register(schema);
            for (Object fieldNode : getList(map, "fields")) {
                schema.getFields().add(parseField(fieldNode));
            }
            break;
        case YamlSchema.ARRAY:
            schema.setItems(parseSchema(getMandatory(map, "items")));
            break;
        case YamlSchema.MAP:
            schema.setValues(parseSchema(getMandatory(map, "values")));
            break;
        case YamlSchema.CHOICE:
            for (Object typeNode : getList(map, "types")) {
                schema.getTypes().add(parseSchema(typeNode));
            }
            break;
        case YamlSchema.ENUM:
            schema.setName(getString(map, "name"));
            register(schema);
            Object symbolType = map.get("symbolType");
            schema.setSymbolType(parseSchema(symbolType != null ? symbolType : "string"));
            for (Object symbol : getList(map, "symbols")) {
                schema.getSymbols().add(String.valueOf(symbol));
            }
            break;
        case YamlSchema.DECIMAL:
            Object scale = map.get("scale");
            if (scale != null) {
                if (!(scale instanceof Integer)) {
                    throw new MqlSchemaException(Messages.getMessage("YamlSchema.invalidScale", scale));
                }
                schema.setScale((Integer) scale);
            }
            break;
        default:
            break;
        }
        return schema;
    }

    private YamlSchema.Field parseField(Object node) {
        if (!(node instanceof Map)) {
            throw new MqlSchemaException(Messages.getMessage("YamlSchema.invalidField", node));
        }
        Map<?, ?> map = (Map<?, ?>) node;
        String name = getString(map, "name");
        if (name == null) {
            throw new MqlSchemaException(Messages.getMessage("YamlSchema.missingFieldName", map));
        }
        return new YamlSchema.Field(name, getString(map, "originalName"), Boolean.TRUE.equals(map.get("optional")),
                parseSchema(getMandatory(map, "type")));
    }

    /**
     * A type keyword or primitive type name gives a new schema; another name gives a reference to
     * the record or enum of that name.
     */
    private YamlSchema newSchema(String type) {
        if (YamlSchemaContentProvider.isKnownType(type)) {
            return new YamlSchema(type);
        }
        YamlSchema namedSchema = namedSchemas.get(type);
        if (namedSchema == null) {
            throw new MqlSchemaException(Messages.getMessage("YamlSchema.unknownType", type));
        }
        return new YamlSchema(type).setReferencedSchema(namedSchema);
    }

    private void register(YamlSchema schema) {
        if (schema.getName() != null) {
            namedSchemas.put(schema.getName(), schema);
        }
    }

    private String getString(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value != null ? String.valueOf(value) : null;
    }

    private Object getMandatory(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new MqlSchemaException(Messages.getMessage("YamlSchema.missingKey", key, map));
        }
        return value;
    }

    private List<?> getList(Map<?, ?> map, String key) {
        Object value = getMandatory(map, key);
        if (!(value instanceof List)) {
            throw new MqlSchemaException(Messages.getMessage("YamlSchema.notAList", key, map));
        }
        return (List<?>) value;
    }
}

/*
 * Composes the input into a SnakeYAML node tree without building Java objects, then walks it
 * recursively. parseSchema reads a node's type and, for each kind, checks that only the allowed
 * keys occur, then reads the required and optional keys; it recurses for items, values,
 * alternatives, symbol types and field types. The small getters check each node's shape (scalar,
 * sequence, mapping) and turn a mismatch into an error carrying that node's position. References
 * are not resolved here: a type name that is neither a kind nor a primitive simply becomes a
 * reference node.
 */
package org.talend.maplang.mql.schema.yaml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.schema.MqlSchemaException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.reader.UnicodeReader;

/**
 * Reads a YAML schema (format in README, "YAML schema format"). Scalars are read as the text
 * written, so names and symbols such as "yes" or "1" stay strings. Errors are MqlSchemaException
 * with the line and column of the faulty node.
 */
public class YamlSchemaParser {

    static final String TYPE = "type"; //$NON-NLS-1$
    static final String NAME = "name"; //$NON-NLS-1$
    static final String FIELDS = "fields"; //$NON-NLS-1$
    static final String ORIGINAL_NAME = "originalName"; //$NON-NLS-1$
    static final String OPTIONAL = "optional"; //$NON-NLS-1$
    static final String ITEMS = "items"; //$NON-NLS-1$
    static final String VALUES = "values"; //$NON-NLS-1$
    static final String TYPES = "types"; //$NON-NLS-1$
    static final String SYMBOL_TYPE = "symbolType"; //$NON-NLS-1$
    static final String SYMBOLS = "symbols"; //$NON-NLS-1$
    static final String SCALE = "scale"; //$NON-NLS-1$

    private static final String FIELD = "field"; //$NON-NLS-1$
    private static final String SCHEMA = "schema"; //$NON-NLS-1$

    public YamlSchema parse(InputStream in) {
        Node root;
        try {
            // UnicodeReader picks the text encoding from a byte order mark when one is present.
            root = new Yaml().compose(new UnicodeReader(in));
        } catch (YAMLException e) {
            throw new MqlSchemaException(Messages.getMessage("YamlSchemaParser.invalidYaml", e.getMessage()), e); //$NON-NLS-1$
        }
        // An empty input, or one holding only comments, composes to null.
        if (root == null) {
            throw new MqlSchemaException(Messages.getMessage("YamlSchemaParser.empty")); //$NON-NLS-1$
        }
        return parseSchema(root);
    }

    private YamlSchema parseSchema(Node node) {
        // A bare type name is read as a mapping holding only that type.
        Map<String, Node> keys = new LinkedHashMap<>();
        String type;
        // A bare scalar such as "string", or "long" given for items, is the type itself, with no
        // other keys.
        if (node instanceof ScalarNode) {
            type = ((ScalarNode) node).getValue();
        } else if (node instanceof MappingNode) {
            keys = getKeys((MappingNode) node);
            // The kind is not yet known, so a missing type is reported for kind "schema".
            type = getScalar(getRequired(keys, TYPE, node, SCHEMA), TYPE);
        } else {
            throw error("YamlSchemaParser.notSchema", node); //$NON-NLS-1$
        }
        // A blank scalar, such as a "type:" left without a value, has an empty value and is
        // rejected.
        if (type.isEmpty()) {
            throw error("YamlSchemaParser.notSchema", node); //$NON-NLS-1$
        }
        // The constructor has already created empty lists for a record's fields, a choice's types
        // or an enum's symbols, so the add calls below can append.
        YamlSchema schema = new YamlSchema(type);
        if (schema.isRecord()) {
            checkKeys(keys, node, type, NAME, FIELDS);
            schema.setName(getOptionalScalar(keys, NAME));
            // fields is required and must be a sequence of mappings; an empty sequence gives a
            // record with no fields.
            for (Node field : getList(getRequired(keys, FIELDS, node, type), FIELDS)) {
                schema.addField(parseField(field));
            }
        } else if (schema.isArray()) {
            checkKeys(keys, node, type, ITEMS);
            // A key written without a value is present as an empty scalar, so it passes
            // getRequired and then fails in the recursive call as a blank type.
            schema.setItems(parseSchema(getRequired(keys, ITEMS, node, type)));
        } else if (schema.isMap()) {
            checkKeys(keys, node, type, VALUES);
            schema.setValues(parseSchema(getRequired(keys, VALUES, node, type)));
        } else if (schema.isChoice()) {
            checkKeys(keys, node, type, TYPES);
            // An empty types sequence is accepted and gives a choice with no alternatives.
            for (Node alternative : getList(getRequired(keys, TYPES, node, type), TYPES)) {
                schema.addType(parseSchema(alternative));
            }
        } else if (schema.isEnum()) {
            checkKeys(keys, node, type, NAME, SYMBOL_TYPE, SYMBOLS);
            schema.setName(getOptionalScalar(keys, NAME));
            // The symbol type defaults to string.
            schema.setSymbolType(keys.containsKey(SYMBOL_TYPE) ? parseSchema(keys.get(SYMBOL_TYPE)) : new YamlSchema(YamlSchema.STRING));
            for (Node symbol : getList(getRequired(keys, SYMBOLS, node, type), SYMBOLS)) {
                // Each symbol must be a scalar; order is kept and duplicates are not checked.
                schema.addSymbol(getScalar(symbol, SYMBOLS));
            }
        } else if (YamlSchema.DECIMAL.equals(type)) {
            checkKeys(keys, node, type, SCALE);
            if (keys.containsKey(SCALE)) {
                // Any text Integer.parseInt accepts is taken, negative numbers included.
                schema.setScale(getInt(keys.get(SCALE), SCALE));
            }
        } else {
            // Other primitives, unknown and references accept only the type key; {type: Address,
            // name: x} fails with an unknown-key error.
            checkKeys(keys, node, type);
        }
        return schema;
    }

    private YamlSchema.Field parseField(Node node) {
        if (!(node instanceof MappingNode)) {
            throw error("YamlSchemaParser.notField", node); //$NON-NLS-1$
        }
        Map<String, Node> keys = getKeys((MappingNode) node);
        // Errors name the kind "field". The field's type key holds a full schema, so it can be a
        // bare name or a nested mapping.
        checkKeys(keys, node, FIELD, NAME, ORIGINAL_NAME, OPTIONAL);
        String name = getScalar(getRequired(keys, NAME, node, FIELD), NAME);
        // An absent optional key means false.
        boolean optional = keys.containsKey(OPTIONAL) && getBoolean(keys.get(OPTIONAL), OPTIONAL);
        YamlSchema schema = parseSchema(getRequired(keys, TYPE, node, FIELD));
        // The original name is stored as written even when it equals the name.
        return new YamlSchema.Field(name, getOptionalScalar(keys, ORIGINAL_NAME), optional, schema);
    }

    private Map<String, Node> getKeys(MappingNode node) {
        Map<String, Node> keys = new LinkedHashMap<>();
        for (NodeTuple tuple : node.getValue()) {
            // Keys must be scalars, and a non-scalar key is reported under the key name "type".
            // LinkedHashMap keeps document order, so checkKeys reports the first unknown key as
            // written.
            keys.put(getScalar(tuple.getKeyNode(), TYPE), tuple.getValueNode());
        }
        return keys;
    }

    /**
     * Every key must be "type" or one of the allowed keys of the kind.
     */
    private void checkKeys(Map<String, Node> keys, Node node, String kind, String... allowedKeys) {
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and add
        // would fail.
        List<String> allowed = new ArrayList<>(Arrays.asList(allowedKeys));
        allowed.add(TYPE);
        for (String key : keys.keySet()) {
            if (!allowed.contains(key)) {
                throw error("YamlSchemaParser.unknownKey", node, key, kind); //$NON-NLS-1$
            }
        }
    }

    private Node getRequired(Map<String, Node> keys, String key, Node node, String kind) {
        Node value = keys.get(key);
        // Only a missing key fails here.
        if (value == null) {
            throw error("YamlSchemaParser.missingKey", node, kind, key); //$NON-NLS-1$
        }
        return value;
    }

    private String getOptionalScalar(Map<String, Node> keys, String key) {
        return keys.containsKey(key) ? getScalar(keys.get(key), key) : null;
    }

    private String getScalar(Node node, String key) {
        if (!(node instanceof ScalarNode)) {
            throw error("YamlSchemaParser.notScalar", node, key); //$NON-NLS-1$
        }
        return ((ScalarNode) node).getValue();
    }

    private List<Node> getList(Node node, String key) {
        if (!(node instanceof SequenceNode)) {
            throw error("YamlSchemaParser.notList", node, key); //$NON-NLS-1$
        }
        return ((SequenceNode) node).getValue();
    }

    private boolean getBoolean(Node node, String key) {
        String value = getScalar(node, key);
        // Only the exact lower-case texts pass, so YAML spellings such as "yes" or "True" are
        // rejected.
        if (!"true".equals(value) && !"false".equals(value)) { //$NON-NLS-1$ //$NON-NLS-2$
            throw error("YamlSchemaParser.invalidValue", node, value, key); //$NON-NLS-1$
        }
        return Boolean.parseBoolean(value);
    }

    private int getInt(Node node, String key) {
        String value = getScalar(node, key);
        try {
            // "2" gives 2; "2.5" or a number outside the int range fails with an invalid-value
            // error.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw error("YamlSchemaParser.invalidValue", node, value, key); //$NON-NLS-1$
        }
    }

    /**
     * The message gets the node's line and column (from 1), then the given arguments.
     */
    private static MqlSchemaException error(String key, Node node, Object... args) {
        // Two slots are put in front of the caller's arguments for the line and column.
        Object[] messageArgs = new Object[args.length + 2];
        messageArgs[0] = String.valueOf(node.getStartMark().getLine() + 1);
        messageArgs[1] = String.valueOf(node.getStartMark().getColumn() + 1);
        System.arraycopy(args, 0, messageArgs, 2, args.length);
        return new MqlSchemaException(Messages.getMessage(key, messageArgs));
    }
}

package org.talend.transform.io.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * For each record schema met, the fields by element name (the original name and the Avro name),
 * so a writer finds a field without scanning the record. Built lazily, one record at a time.
 */
public class RecordsSchemaCache {

    private final Map<Schema, Map<String, List<Schema.Field>>> _fieldsByRecord = new IdentityHashMap<>();

    /**
     * The fields of the record that may carry the given name, in schema order (empty if none).
     */
    public List<Schema.Field> getFields(Schema recordSchema, String name) {
        Map<String, List<Schema.Field>> fieldsByName = _fieldsByRecord.computeIfAbsent(recordSchema,
                RecordsSchemaCache::index);
        List<Schema.Field> fields = fieldsByName.get(name);
        return fields == null ? Collections.emptyList() : fields;
    }

    private static Map<String, List<Schema.Field>> index(Schema recordSchema) {
        Map<String, List<Schema.Field>> fieldsByName = new HashMap<>();
        for (Schema.Field field : recordSchema.getFields()) {
            add(fieldsByName, AvroSchemaUtils.getOriginalName(field), field);
            if (!field.name().equals(AvroSchemaUtils.getOriginalName(field))) {
                add(fieldsByName, field.name(), field);
            }
        }
        return fieldsByName;
    }

    private static void add(Map<String, List<Schema.Field>> fieldsByName, String name, Schema.Field field) {
        if (name != null) {
            fieldsByName.computeIfAbsent(name, k -> new ArrayList<>()).add(field);
        }
    }
}

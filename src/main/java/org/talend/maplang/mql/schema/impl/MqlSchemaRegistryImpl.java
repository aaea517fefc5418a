package org.talend.maplang.mql.schema.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.MqlSchemaRegistry;

/**
 * The schemas of a context by id, so that a reference (a REF schema) finds the schema it points
 * to. Reserved ids are unique in the registry.
 */
public class MqlSchemaRegistryImpl implements MqlSchemaRegistry {

    private static final String ID_PREFIX = "mqlSchema";

    private Map<String, MqlSchema> schemas = new HashMap<>();

    private int lastId;

    @Override
    public boolean isRegistered(String id) {
        return schemas.containsKey(id);
    }

    @Override
    public MqlSchema get(String id) {
        return schemas.get(id);
    }

    /**
     * Registers the schema under its own id.
     */
    @Override
    public void register(MqlSchema mqlSchema) {
        register(mqlSchema.getId(), mqlSchema);
    }

    /**
     * Gives an id no schema of the registry has.
     */
    @Override
    public String reserveId() {
        String id;
        do {
            id = ID_PREFIX + (++lastId);
        } while (schemas.containsKey(id));
        return id;
    }

    @Override
    public void register(String id, MqlSchema mqlSchema) {
        schemas.put(id, mqlSchema);
    }

    /**
     * Registers every schema having an id in the tree of the root schema.
     *
     * @param rootMqlSchema the root schema
     * @param registerRefs true to register the references (REF schemas) having an id too
     */
    @Override
    public void registerAll(MqlSchema rootMqlSchema, boolean registerRefs) {
        registerAll(rootMqlSchema, registerRefs, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private void registerAll(MqlSchema mqlSchema, boolean registerRefs, Set<MqlSchema> visited) {
        if (mqlSchema == null || !visited.add(mqlSchema)) {
            return;
        }
        if (mqlSchema.hasId() && (registerRefs || !mqlSchema.isRef())) {
            register(mqlSchema);
        }
        switch (mqlSchema.getSchemaType()) {
        case RECORD:
            for (MqlSchemaField field : mqlSchema.getFields()) {
                registerAll(field.getSchema(), registerRefs, visited);
            }
            break;
        case ARRAY:
            registerAll(mqlSchema.getItemSchema(), registerRefs, visited);
            break;
        case CHOICE:
            for (MqlSchema choiceType : mqlSchema.getChoiceTypes()) {
                registerAll(choiceType, registerRefs, visited);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void clear() {
        schemas.clear();
    }
}

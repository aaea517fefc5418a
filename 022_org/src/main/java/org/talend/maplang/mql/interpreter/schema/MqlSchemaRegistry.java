package org.talend.maplang.mql.interpreter.schema;

/**
 * Registry of AVRO schemas by name.
 */
public interface MqlSchemaRegistry {

    /**
     * Whether a schema with this name exists in the registry.
     */
    boolean isRegistered(String name);

    /**
     * Fetches a schema by name if it exists, null otherwise.
     */
    MqlSchema get(String name);

    /**
     * Registers an Avro schema in the registry: the top-level name and
     * each of its named components.
     */
    void register(MqlSchema schema);

    /**
     * Returns a new ID for registering a schema.
     */
    String reserveId();

    /**
     * Registers an Avro schema with a specific ID.
     */
    void register(String id, MqlSchema schema);

    /**
     * Clears the registry.
     */
    void clear();

    /**
     * Same as {@link #register(MqlSchema)} except that the top-level avro parameter is not registered.
     */
    void registerAll(MqlSchema schema, boolean isTopLevel);
}

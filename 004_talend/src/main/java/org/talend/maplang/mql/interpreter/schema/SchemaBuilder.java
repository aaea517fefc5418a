package org.talend.maplang.mql.interpreter.schema;

import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;

/**
 * This class helps to build schema
 * @param <S>
 */
public interface SchemaBuilder<S> {

    /**
     * Each builder is generic in S, the host schema representation, so build returns a host schema
     * rather than an MqlSchema.
     */
    interface ArraySchemaBuilder<S> {

        /**
         * Specify items' type
         * @param schema
         * @return
         */
        ArraySchemaBuilder<S> items(S schema);

        S build();
    }

    interface MapSchemaBuilder<S> {

        /**
         * Specify the type of values
         * @param schema
         * @return
         */
        MapSchemaBuilder<S> values(S schema);

        S build();
    }

    /**
     * Each field's position is passed explicitly and is not taken from call order. The dsqlName
     * must not be null.
     */
    interface RecordSchemaBuilder<S> {

        /**
         * Define a new field
         * @param pos  field's position
         * @param name field's name
         * @param dsqlName field's DSQL name (cannot be null)
         * @param schema field's schema
         * @param optional is the field optional
         * @return
         */
        RecordSchemaBuilder<S> field(int pos, String name, String dsqlName, S schema, boolean optional);

        /**
         * Build the schema
         * @return
         */
        S build();
    }

    /**
     * Alternatives are added one addType call at a time. SchemaContentProvider later reads them
     * back by index.
     */
    interface ChoiceSchemaBuilder<S> {
        /**
         * Adds a new Choice type
         * @param type
         * @return
         */
        ChoiceSchemaBuilder<S> addType(S type);

        S build();
    }

    /**
     * Symbols are added one call at a time. symbolType sets the schema of the symbol values, which
     * SchemaContentProvider returns from getSymbolType.
     */
    interface EnumSchemaBuilder<S> {
        EnumSchemaBuilder<S> symbolType(S type);

        EnumSchemaBuilder<S> symbol(String symbol);

        S build();
    }

    /**
     * Create a record schema
     * @param schemaName  Name of the schema
     * @return
     */
    RecordSchemaBuilder<S> record(String schemaName);

    /**
     * Create an array schema
     * @return
     */
    ArraySchemaBuilder<S> array();

    /**
     * Create a map schema
     * @return
     */
    MapSchemaBuilder<S> map();

    /**
     * Create a Choice ot type
     * @return
     */
    ChoiceSchemaBuilder<S> choice();

    /**
     * Create an Enumeration
     * @param schemaName Name of the enumeration
     * @return
     */
    EnumSchemaBuilder<S> enumeration(String schemaName);

    /**
     * Create a primitive type
     * @param type Type of primitive
     * @return
     */
    S primitive(PrimitiveMqlSchema type);
}

/*
 * Builds schemas of a target type S through fluent sub-builders, one for each of record, array,
 * map, choice and enum, each finished by build(). Records and enums take a name, and a primitive
 * is made in one call from a PrimitiveMqlSchema.
 */
package org.talend.maplang.mql.interpreter.schema;

import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;

public interface SchemaBuilder<S> {

    interface RecordSchemaBuilder<S> {

        /**
         * Takes the field's position, both its original name and its DSL name, its schema and
         * whether it is optional.
         */
        RecordSchemaBuilder<S> field(int index, String originlName, String dslName, S fieldSchema, boolean isOptional);

        S build();

    }

    interface ArraySchemaBuilder<S> {

        ArraySchemaBuilder<S> items(S itemSchema);

        S build();

    }

    interface MapSchemaBuilder<S> {

        MapSchemaBuilder<S> values(S valueSchema);

        S build();

    }

    interface ChoiceSchemaBuilder<S> {

        ChoiceSchemaBuilder<S> addType(S type);

        S build();

    }

    interface EnumSchemaBuilder<S> {

        EnumSchemaBuilder<S> symbolType(S symbolType);

        EnumSchemaBuilder<S> symbol(String value);

        S build();

    }

    S getRecord(String name);

    RecordSchemaBuilder<S> record(String name);

    ArraySchemaBuilder<S> array();

    MapSchemaBuilder<S> map();

    ChoiceSchemaBuilder<S> choice();

    S getEnum(String name);

    EnumSchemaBuilder<S> enumeration(String name);

    S primitive(PrimitiveMqlSchema primitive);

}

/*
 * Builds an MQL array datum backed by a MavroArray whose Avro schema comes from the builder's MQL
 * schema. Items are adapted to Mavro values one at a time or copied in bulk from another
 * MavroArray, and build wraps the accumulated array.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder.ArrayMapDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.transform.mavro.MavroArray;

public class MavroArrayBuilder extends MavroBuilderBase implements ArrayMapDatumBuilder {
    /**
     * The field initializer runs after the superclass constructor has stored the schema and
     * context, so getSchema can already resolve the Avro schema here.
     */
    private final MavroArray<Object> avroArray = new MavroArray<>(getSchema());

    public MavroArrayBuilder(MqlSchema mqlSchema, MqlInterpreterContext context) {
        super(mqlSchema, context);
    }

    @Override
    public ArrayMapDatumBuilder addItem(MqlDatum item) {
        // The item is adapted against the array's item schema before the missing check, so a
        // choice item schema wraps it as a choice; missing items are then dropped, not stored.
        Object adaptedValue = adaptFromMql(getMqlSchema().getItemSchema(), item);
        if (!MissingDatum.isMissingValue(item)) {
            avroArray.add(adaptedValue);
        }
        return this;
    }

    @Override
    public ArrayMapDatumBuilder addAllItems(MqlDatum items) {
        // Only a MavroArray source is accepted, and its elements are added as they are, with no
        // adaptation; any other value throws MqlDatumException.
        if (items.getValue() instanceof MavroArray) {
            MavroArray<?> avroSourceArray = (MavroArray<?>) items.getValue();
            avroArray.addAll(avroSourceArray);
        } else {
            throw new MqlDatumException(Messages.get("MavroMqlDatum.invalidArrayAddItems"));
        }
        return this;
    }

    @Override
    public MqlDatum build() {
        // Wraps the same MavroArray instance, so items added after one build also appear in datums
        // returned by earlier builds.
        return new SingleMqlDatum(getContext(), avroArray, getMqlSchema());
    }

}

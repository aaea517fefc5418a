/*
 * Builds an array datum by collecting adapted items into an Avro-backed array created from the
 * builder's effective Avro schema. Missing items are skipped. Single items are adapted against the
 * array's item schema, while whole source arrays are appended as they are. build wraps the same
 * array instance, so items added after build also appear in the returned datum.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import java.util.stream.IntStream;

import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.datum.impl.SingleMqlDatum;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.transform.mavro.MavroArray;

public class MavroArrayBuilder extends MavroBuilderBase implements MqlDatumBuilder.ArrayMapDatumBuilder {

    private final MavroArray<Object> avroArray;

    public MavroArrayBuilder(MqlSchema mqlSchema, DatumContext context) {
        super(mqlSchema, context);
        avroArray = new MavroArray<>(getSchema());
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addItem(MqlDatum item) {
        // Missing items are dropped rather than stored. Adapting against the item schema lets
        // choice-typed items be wrapped as choices.
        if (! MissingDatum.isMissingDatum(item)) {
            Object adaptedValue = adaptFromMql(getMqlSchema().getItemSchema(), item);
            avroArray.add(adaptedValue);
        }
        return this;
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addItem(MqlDatum item, String itemElementPath) {
        if (! MissingDatum.isMissingDatum(item)) {
            Object adaptedValue = adaptFromMql(getMqlSchema().getItemSchema(), item);
            avroArray.add(adaptedValue, itemElementPath);
        }
        return this;
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addAllItems(MqlDatum items) {
        // Only an existing Avro array is accepted; its elements are appended without per-item
        // adaptation. Any other value raises MqlDatumException.
        if (items.getValue() instanceof MavroArray) {
            MavroArray<?> avroSourceArray = (MavroArray<?>) items.getValue();
            avroArray.addAll(avroSourceArray);
        } else {
            throw new MqlDatumException(
                    Messages.get("MavroMqlDatum.invalidArrayAddItems"));
        }
        return this;
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addAllItems(MqlDatum items, String itemsElementPath) {
        if (items.getValue() instanceof MavroArray) {
            MavroArray<?> avroSourceArray = (MavroArray<?>) items.getValue();
            avroArray.addAll(avroSourceArray, itemsElementPath);
        } else {
            throw new MqlDatumException(
                    Messages.get("MavroMqlDatum.invalidArrayAddItems"));
        }
        return this;
    }

    @Override
    public MqlDatum build() {
        return new SingleMqlDatum(getContext(), avroArray, getMqlSchema());
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder setItem(int index, MqlDatum item) {
        int size = avroArray.size();
        // Example: size 2, index 4. Filler values are added at indices 2 and 3, then the item is
        // inserted at 4, giving size 5. When the index equals the size, the item is simply
        // appended.
        if (index > size) { // Fill gap
            IntStream.range(size, index).forEach(
                idx -> avroArray.add(adaptFromMql(null, item.getMqlSchema()))
            );
        } else if (index < size) { // Remove the item being replaced
            // Removing before inserting turns the insert below into a replacement. If the item is
            // missing, the slot is removed and the array shrinks by one.
            avroArray.remove(index);
        }
        if (! MissingDatum.isMissingDatum(item)) {
            Object adaptedValue = adaptFromMql(getMqlSchema().getItemSchema(), item);
            avroArray.add(index, adaptedValue);
        }
        return this;
    }
}

/*
 * Builds a map datum from entry records, each a record with a key field and a value field. Keys
 * are adapted to strings and values to the map's value schema before being stored in an
 * Avro-backed map, and entries whose value adapts to missing are skipped. Whole source maps are
 * copied entry by entry through the same adaptation.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import java.util.Map;

import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.datum.impl.SingleMqlDatum;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.transform.mavro.MavroMap;
import org.talend.transform.mavro.MavroRecord;

public class MavroMapBuilder extends MavroBuilderBase implements MqlDatumBuilder.ArrayMapDatumBuilder {

    private final MavroMap mavroMap;
    private MqlSchema valueMqlSchema;

    public MavroMapBuilder(MqlSchema mqlSchema, DatumContext context) {
        super(mqlSchema, context);
        mavroMap = new MavroMap(getSchema());
        // The value schema is derived once from the map schema and reused for every entry.
        valueMqlSchema = MqlSchemaUtils.getValueSchema(mqlSchema);
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addItem(MqlDatum item) {
        // Uses no element path.
        return addItem(item, null);
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addItem(MqlDatum item, String entryElementPath) {
        // A missing datum adds nothing; otherwise its value must be an entry record.
        if (! MissingDatum.isMissingDatum(item)) {
            Object mapEntry = item.getValue();
            addMapEntry(mapEntry, entryElementPath);
        }
        return this;
    }

    protected void addMapEntry(Object mapEntry, String entryElementPath) {
        if (!(mapEntry instanceof MavroRecord)) {
            // Anything other than an entry record is rejected with an exception that carries no
            // message.
            throw new IllegalArgumentException();
        }
        MavroRecord mapEntryRecord = (MavroRecord) mapEntry;
        Object key = mapEntryRecord.get("key");
        // Keys are forced to strings, so a non-string key is converted by the adapter before the
        // put.
        String adaptedKey = (String) adaptFromMql(key, MqlSchemaConstants.STRING_SCHEMA);
        Object value = mapEntryRecord.get("value");
        Object adaptedValue = adaptFromMql(value, valueMqlSchema);
        if (! MissingDatum.isMissingValue(adaptedValue)) {
            mavroMap.put(adaptedKey, adaptedValue, entryElementPath);
        }
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addAllItems(MqlDatum items) {
        return addAllItems(items, null);
    }

    @Override
    public MqlDatumBuilder.ArrayMapDatumBuilder addAllItems(MqlDatum items, String entryElementPath) {
        // A non-map source raises MqlDatumException before any entry is copied.
        if (! (items.getValue() instanceof MavroMap)) {
            throw new MqlDatumException(Messages.get("MavroMqlDatum.invalidMapAddItems"));
        }
        // Entries are read from the source map and written into this.mavroMap.
        MavroMap sourceMap = (MavroMap) items.getValue();
        for(Map.Entry<CharSequence, Object> entry: sourceMap.entrySet()) {
            String adaptedKey = (String) adaptFromMql(entry.getKey(), MqlSchemaConstants.STRING_SCHEMA);
            // Uses the same adapter that adaptFromMql calls, so source values are converted to
            // this map's value schema exactly as single entries are.
            Object adaptedValue = getContext().getDatumConfig().getDatumAdapter().adaptFromMql(entry.getValue(), valueMqlSchema);
            if (! MissingDatum.isMissingValue(adaptedValue)) {
                this.mavroMap.put(adaptedKey, adaptedValue, entryElementPath);
            }
        }
        return this;
    }

    @Override
    public MqlDatum build() {
        return new SingleMqlDatum(getContext(), mavroMap, getMqlSchema());
    }
}

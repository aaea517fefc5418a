package org.talend.maplang.mql.datum.json.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array: an ordered list of values (JsonRecord, JsonArray, String, Boolean, numbers or
 * null).
 */
public class JsonArray extends AbstractJsonObject {

    private List<Object> items = new ArrayList<>();

    public void add(Object item) {
        items.add(item);
    }

    public void add(int index, Object item) {
        items.add(index, item);
    }

    public void addAll(JsonArray array) {
        items.addAll(array.items);
    }

    public Object get(int index) {
        return items.get(index);
    }

    public Object getItem(int index) {
        return items.get(index);
    }

    /**
     * The live list of the items.
     */
    public List<Object> getItems() {
        return items;
    }

    public Object remove(int index) {
        return items.remove(index);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}

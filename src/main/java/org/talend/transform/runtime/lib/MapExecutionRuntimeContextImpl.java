/*
 * Serves as the per-run context that generated map code calls into. Status reporting goes to the
 * MapExecutionStatus given at construction, and sequence conversion, string conversion and value
 * sets go to the XQueryExecutor. Saved output values are kept in nested maps, keyed first by
 * element and then by context, that are created on the first save. Variables, execution properties
 * and the database handle are plain fields, and each stays null until its setter is called.
 * Caching is reported as off, and both cache accessors throw UnsupportedOperationException.
 */
package org.talend.transform.runtime.lib;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.transform.runtime.base.map.executor.MapExecutionDatabase;
import org.talend.transform.runtime.common.BinaryConverter;
import org.talend.transform.runtime.common.DataFormatConverterBinary;
import org.talend.transform.runtime.common.DataFormatConverterDate;
import org.talend.transform.runtime.common.DateConverter;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.ModelType;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.ValidationElem;
import org.talend.transform.runtime.lib.xquery.XQueryExecutor;

public class MapExecutionRuntimeContextImpl implements MapExecutionRuntimeLibContext {

    private final MapLocation _mapLocation;

    private final MapExecutionStatus _status;

    private final XQueryExecutor _xqueryExecutor;

    /**
     * Created once in the constructor as a LinkedHashMap, so iteration follows insertion order;
     * the getter hands out this same instance, so callers fill it in place.
     */
    private final Map<ValidationElem, ValidationElem> _validationElemMap;

    private Map<String, String> _variableMap;

    private Map<String, Object> _executionProperties;

    /**
     * Element name to (context to last saved value); null until the first saveOutputValue call.
     */
    private Map<String, Map<Object, Object>> _valueElemMap;

    /**
     * Element name to (context to accumulated list of values); null until the first
     * saveOutputIterValues call.
     */
    private Map<String, Map<Object, List<Object>>> _valueIterElemMap;

    private MapExecutionDatabase _dbExec;

    public MapExecutionRuntimeContextImpl(MapLocation mapLocation, MapExecutionStatus status, XQueryExecutor xqueryExecutor) {
        _mapLocation = mapLocation;
        _status = status;
        _xqueryExecutor = xqueryExecutor;
        _validationElemMap = new LinkedHashMap<>();
    }

    @Override
    public Map<ValidationElem, ValidationElem> getValidationElemMap() {
        return _validationElemMap;
    }

    @Override
    public Map<String, String> getVariableMap() {
        return _variableMap;
    }

    @Override
    public void setVariableMap(Map<String, String> map) {
        _variableMap = map;
    }

    @Override
    public ValidationElem getValidationElem(List<?> list, int startIndex) {
        return new ValidationElemImpl(list, startIndex);
    }

    @Override
    public ValidationElem getValidationElem(List<?> list, String mapElemPath) {
        return new ValidationElemImpl(list, mapElemPath);
    }

    @Override
    public SeverityLevel getHighestSeverityLevel() {
        return _status.getHighestSeverityLevel();
    }

    @Override
    public StatusItem addItem(SeverityLevel severityLevel, int errorCode, Throwable exception) {
        return _status.addItem(severityLevel, errorCode, exception);
    }

    @Override
    public StatusItem addItem(SeverityLevel severityLevel, int errorCode) {
        return _status.addItem(severityLevel, errorCode);
    }

    @Override
    public StatusItem createStatusItem(SeverityLevel severityLevel, int errorCode) {
        return _status.createStatusItem(severityLevel, errorCode);
    }

    @Override
    public List<StatusItem> getStatusItems() {
        return _status.getStatusItems();
    }

    @Override
    public Map<String, Object> getExecutionProperties() {
        return _executionProperties;
    }

    @Override
    public void setExecutionProperties(Map<String, Object> executionProperties) {
        this._executionProperties = executionProperties;
    }

    @Override
    public StatusItem addMapNode(StatusItem re, String mapElem) {
        // Tags the item with the map element, prefixing the resource path with a slash (a resource
        // path p/m becomes /p/m), and returns the same item so the call can be chained.
        re.addNode(102, ModelType.MAP_ELEMENT.getNumValue(), "/" + _mapLocation.getResourcePath(),
                ModelType.MAP_ELEMENT.getNumValue(), mapElem);
        return re;
    }

    @Override
    public DateConverter getDateConverter() {
        // A new converter is built on every call, so callers never share converter state.
        return new DataFormatConverterDate();
    }

    @Override
    public BinaryConverter getBinaryConverter() {
        return new DataFormatConverterBinary();
    }

    @Override
    public MapLocation getMapLocation() {
        return _mapLocation;
    }

    @Override
    public boolean isCaching() {
        // Always false, which tells callers not to use the two cache methods below, since both
        // throw.
        return false;
    }

    @Override
    public Object getCachedItem(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addCachedItem(String key, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveOutputValue(String elem, Object value, Object context) {
        // Maps are created lazily; a second save for the same element and context replaces the
        // earlier value, and HashMap also accepts a null context.
        if (_valueElemMap == null) {
            _valueElemMap = new HashMap<>();
        }
        Map<Object, Object> valueMap = _valueElemMap.get(elem);
        if (valueMap == null) {
            valueMap = new HashMap<>();
            _valueElemMap.put(elem, valueMap);
        }
        valueMap.put(context, value);
    }

    @Override
    public Object getSavedOutputValue(String elem, Object context) {
        // Null is returned both when nothing was saved and when null itself was saved, so the two
        // cases cannot be told apart.
        if (_valueElemMap == null) {
            return null;
        }
        Map<Object, Object> valueMap = _valueElemMap.get(elem);
        if (valueMap == null) {
            return null;
        }
        return valueMap.get(context);
    }

    /**
     * Values for a context that already has a list are appended to it rather than replacing it. A
     * context with no list gets its own copy of the given list, so contexts never share a list.
     */
    @Override
    public void saveOutputIterValues(String elem, List<Object> values, List<Object> contexts) {
        if (_valueIterElemMap == null) {
            _valueIterElemMap = new HashMap<>();
        }
        Map<Object, List<Object>> valueIterMap = _valueIterElemMap.get(elem);
        if (valueIterMap == null) {
            valueIterMap = new HashMap<>();
            _valueIterElemMap.put(elem, valueIterMap);
        }
        // For example, saving [a] for contexts [c1, c2] and then [b] for [c1] leaves c1 with [a,
        // b] and c2 with [a].
        for (Object context : contexts) {
            List<Object> foundValues = valueIterMap.get(context);
            if (foundValues == null) {
                valueIterMap.put(context, new ArrayList<>(values));
            } else {
                foundValues.addAll(values);
            }
        }
    }

    @Override
    public List<Object> getSavedOutputIterValues(String elem, Object context) {
        if (_valueIterElemMap == null) {
            return null;
        }
        Map<Object, List<Object>> valueIterMap = _valueIterElemMap.get(elem);
        if (valueIterMap == null) {
            return null;
        }
        // Returns the stored list itself, not a copy, so later saves for this context show up in a
        // list obtained earlier.
        return valueIterMap.get(context);
    }

    @Override
    public void resetIterSaved(Object context) {
        if (_valueIterElemMap == null) {
            return;
        }
        // Drops the context from every element's map, so the next save for that context starts a
        // fresh list; element entries stay even when their maps become empty.
        for (Map<Object, List<Object>> valueIterMap : _valueIterElemMap.values()) {
            valueIterMap.remove(context);
        }
    }

    @Override
    public List<Object> sequenceToList(Object sequenceOfValues) {
        return _xqueryExecutor.sequenceToList(sequenceOfValues);
    }

    @Override
    public String valueToString(Object obj) {
        return _xqueryExecutor.valueToString(obj);
    }

    public MapExecutionStatus getStatus() {
        return _status;
    }

    @Override
    public int getOverallSeverity() {
        return getStatus().getOverallSeverity();
    }

    @Override
    public void exportToXml(Writer writer) throws IOException {
        getStatus().exportToXml(writer);
    }

    @Override
    public boolean isOK() {
        return getStatus().isOK();
    }

    @Override
    public MapExecutionDatabase getMapExecutionDatabase() {
        return _dbExec;
    }

    /**
     * Not part of the context interface; until it is called, getMapExecutionDatabase returns null.
     */
    public void setMapExecutionDatabase(MapExecutionDatabase dbExec) {
        _dbExec = dbExec;
    }

    @Override
    public Set<String> getValueSet(int valueMapInd) {
        // Null means the executor holds no value sets; an index outside the list fails in
        // List.get.
        if (_xqueryExecutor.getValueSets() == null) {
            return null;
        }
        List<String> values = _xqueryExecutor.getValueSets().get(valueMapInd);
        // A fresh HashSet per call removes duplicates and order and leaves the executor's list
        // untouched when the caller modifies the result.
        Set<String> hSet = new HashSet<>();
        values.forEach(hSet::add);
        return hSet;
    }

    @Override
    public List<?> getValueSets() {
        return _xqueryExecutor.getValueSets();
    }
}

package org.talend.transform.runtime.lib;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.transform.runtime.base.map.executor.MapExecutionDatabase;
import org.talend.transform.runtime.common.BinaryConverter;
import org.talend.transform.runtime.common.DateConverter;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.ValidationElem;

/**
 * Runtime context of one standard (XQuery) map run, as seen by the code the map calls. The
 * executor binds it to the running thread for the run (RuntimeSupport.getRuntimeContext), so the
 * static runtime support methods reach the execution properties, the status and the saved values
 * of the current run.
 */
public interface MapExecutionRuntimeLibContext {

    Map<ValidationElem, ValidationElem> getValidationElemMap();

    Map<String, String> getVariableMap();

    void setVariableMap(Map<String, String> map);

    ValidationElem getValidationElem(List<?> list, int startIndex);

    ValidationElem getValidationElem(List<?> list, String mapElemPath);

    SeverityLevel getHighestSeverityLevel();

    StatusItem addItem(SeverityLevel severityLevel, int errorCode, Throwable exception);

    StatusItem addItem(SeverityLevel severityLevel, int errorCode);

    StatusItem createStatusItem(SeverityLevel severityLevel, int errorCode);

    List<StatusItem> getStatusItems();

    int getOverallSeverity();

    void exportToXml(Writer writer) throws IOException;

    boolean isOK();

    Map<String, Object> getExecutionProperties();

    void setExecutionProperties(Map<String, Object> executionProperties);

    /**
     * Adds a map element node to the item and returns the item.
     */
    StatusItem addMapNode(StatusItem re, String mapElem);

    DateConverter getDateConverter();

    BinaryConverter getBinaryConverter();

    MapLocation getMapLocation();

    boolean isCaching();

    Object getCachedItem(String key);

    void addCachedItem(String key, Object value);

    void saveOutputValue(String elem, Object value, Object context);

    Object getSavedOutputValue(String elem, Object context);

    void saveOutputIterValues(String elem, List<Object> values, List<Object> contexts);

    List<Object> getSavedOutputIterValues(String elem, Object context);

    void resetIterSaved(Object context);

    List<Object> sequenceToList(Object sequenceOfValues);

    String valueToString(Object obj);

    MapExecutionDatabase getMapExecutionDatabase();

    Set<String> getValueSet(int valueMapInd);

    List<?> getValueSets();
}

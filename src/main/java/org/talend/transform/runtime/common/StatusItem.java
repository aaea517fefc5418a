package org.talend.transform.runtime.common;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of an execution status: a sequence number, a severity, a status code, an optional
 * exception, a location (line, column, system id) and a list of descriptions.
 * <p>
 * Codes and description reasons share one catalogue, named by {@link #getCodeName(int)}. Codes in
 * use: 102 node, 200 exception message, 201 information, 202 fatal exception, 217 reader or
 * writer error, 328 DSQL script item, 351 map execution start.
 *
 */
public class StatusItem {

    private final int _sequenceNumber;
    private final SeverityLevel _severityLevel;
    private final int _code;
    private final Throwable _exception;
    private final List<DescriptionItem> _descriptionItems = new ArrayList<>();
    private int _lineNumber;
    private int _columnNumber;
    private String _systemId;

    /**
     * @param sequenceNumber number of the item within its status, from 1
     * @param severityLevel severity of the item
     * @param code status code
     * @param exception exception reported by the item, may be null
     */
    public StatusItem(int sequenceNumber, SeverityLevel severityLevel, int code, Throwable exception) {
        _sequenceNumber = sequenceNumber;
        _severityLevel = severityLevel;
        _code = code;
        _exception = exception;
    }

    public int getSequenceNumber() {
        return _sequenceNumber;
    }

    /**
     * @return numeric value of the severity level
     */
    public int getSeverity() {
        return _severityLevel.getNumValue();
    }

    public SeverityLevel getSeverityLevel() {
        return _severityLevel;
    }

    public int getCode() {
        return _code;
    }

    /**
     * @return name of the status code
     */
    public String getCodeName() {
        return getCodeName(_code);
    }

    /**
     * @return the descriptions, in the order they were added (never null)
     */
    public List<DescriptionItem> getDescriptionItems() {
        return _descriptionItems;
    }

    /**
     * Adds a text description.
     *
     * @param reason reason code, e.g. 200 or 201
     * @param value text
     * @return this item
     */
    public StatusItem addDescription(int reason, String value) {
        _descriptionItems.add(new DescriptionItem(reason, value));
        return this;
    }

    /**
     * Adds a text description naming the parameter it is about: "name: value", or the value alone
     * when the name is null.
     *
     * @param reason reason code, e.g. 200 or 201
     * @param name parameter name, may be null
     * @param value text
     * @return this item
     */
    public StatusItem addDescription(int reason, String name, String value) {
        return addDescription(reason, (name == null) ? value : name + ": " + value);
    }

    /**
     * Adds a node description: the container and the element concerned, with their
     * {@link ModelType} codes.
     *
     * @param reason reason code, usually 102
     * @param containerType ModelType code of the container
     * @param containerPath path of the container
     * @param elemType ModelType code of the element
     * @param elemPath path of the element
     * @return this item
     */
    public StatusItem addNode(int reason, int containerType, String containerPath, int elemType, String elemPath) {
        _descriptionItems.add(new DescriptionItem(reason, null, getModelTypeLabel(containerType), containerPath,
                getModelTypeLabel(elemType), elemPath));
        return this;
    }

    public int getLineNumber() {
        return _lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        _lineNumber = lineNumber;
    }

    public int getColumnNumber() {
        return _columnNumber;
    }

    public void setColumnNumber(int columnNumber) {
        _columnNumber = columnNumber;
    }

    public String getSystemId() {
        return _systemId;
    }

    public void setSystemId(String systemId) {
        _systemId = systemId;
    }

    /**
     * Name of a status code or description reason from the catalogue in the runtime common bundle
     * (key <code>StatusCode_&lt;code&gt;</code>), or "Code &lt;code&gt;" for a code it lacks.
     *
     * @param code status code or reason
     * @return its name
     */
    public static String getCodeName(int code) {
        String name = Messages.findMessage("StatusCode_" + code); //$NON-NLS-1$
        return (name == null) ? "Code " + code : name; //$NON-NLS-1$
    }

    private static String getModelTypeLabel(int modelType) {
        for (final ModelType type : ModelType.values()) {
            if (type.getNumValue() == modelType) {
                return type.getLabel();
            }
        }
        return String.valueOf(modelType);
    }

    /**
     * First line: <code>#seq SEVERITY code (code name)</code>, then the location when there is one
     * (<code> at line L, column C in systemId</code>); then one indented line per description and
     * one for the exception.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('#').append(_sequenceNumber).append(' ').append(_severityLevel).append(' ').append(_code)
                .append(" (").append(getCodeName()).append(')');
        if (_lineNumber != 0 || _columnNumber != 0) {
            sb.append(" at line ").append(_lineNumber).append(", column ").append(_columnNumber);
        }
        if (_systemId != null) {
            sb.append(" in ").append(_systemId);
        }
        for (final DescriptionItem descriptionItem : _descriptionItems) {
            sb.append("\n    ").append(descriptionItem);
        }
        if (_exception != null) {
            sb.append("\n    Exception: ").append(_exception);
        }
        return sb.toString();
    }
}

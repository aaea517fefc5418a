package org.talend.transform.runtime.common;

/**
 * One description of a {@link StatusItem}: a text with its reason code, or a node naming the
 * container (e.g. the map) and the element concerned.
 *
 */
public class DescriptionItem {

    private final int _reason;
    private final String _description;
    private final String _containerLabel;
    private final String _containerPath;
    private final String _elementLabel;
    private final String _elementPath;

    /**
     * Creates a text description.
     *
     * @param reason reason code, e.g. 200 (exception message) or 201 (information)
     * @param description text of the description
     */
    public DescriptionItem(int reason, String description) {
        this(reason, description, null, null, null, null);
    }

    /**
     * Creates a node description.
     *
     * @param reason reason code, e.g. 102 (node)
     * @param description text of the description, may be null
     * @param containerLabel label of the container type, e.g. "Map"
     * @param containerPath path of the container
     * @param elementLabel label of the element type, e.g. "Map Element"
     * @param elementPath path of the element
     */
    public DescriptionItem(int reason, String description, String containerLabel, String containerPath,
            String elementLabel, String elementPath) {
        _reason = reason;
        _description = description;
        _containerLabel = containerLabel;
        _containerPath = containerPath;
        _elementLabel = elementLabel;
        _elementPath = elementPath;
    }

    public String getDescription() {
        return _description;
    }

    public String getContainerLabel() {
        return _containerLabel;
    }

    public String getContainerPath() {
        return _containerPath;
    }

    public String getElementLabel() {
        return _elementLabel;
    }

    public String getElementPath() {
        return _elementPath;
    }

    public int getReason() {
        return _reason;
    }

    /**
     * @return name of the reason code, see {@link StatusItem#getCodeName(int)}
     */
    public String getReasonName() {
        return StatusItem.getCodeName(_reason);
    }

    /**
     * One line: reason name, then the text, then the container and element with their labels.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getReasonName()).append(':');
        if (_description != null) {
            sb.append(' ').append(_description);
        }
        if (_containerLabel != null || _containerPath != null) {
            sb.append(' ').append(_containerLabel).append(' ').append(_containerPath);
        }
        if (_elementLabel != null || _elementPath != null) {
            sb.append(' ').append(_elementLabel).append(' ').append(_elementPath);
        }
        return sb.toString();
    }
}

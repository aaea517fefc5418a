package org.talend.transform.runtime.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.ValidationElem;

/**
 * A validation report element built during a map run. It keeps the code and severity set on it
 * and gathers descriptions, which it copies into the status items added through it.
 * <p>
 * It is identified by the list it was created from and its start index or map element path, so
 * the runtime context can keep one element per identity (see
 * MapExecutionRuntimeLibContext.getValidationElemMap).
 */
public class ValidationElemImpl implements ValidationElem {

    private final List<?> _list;

    private final int _startIndex;

    private final String _mapElemPath;

    private final List<String[]> _descriptions = new ArrayList<>();

    private int _nextIndex;

    private int _code;

    private SeverityLevel _severity;

    public ValidationElemImpl(List<?> list, int startIndex) {
        this(list, startIndex, null);
    }

    public ValidationElemImpl(List<?> list, String mapElemPath) {
        this(list, 0, mapElemPath);
    }

    private ValidationElemImpl(List<?> list, int startIndex, String mapElemPath) {
        _list = list;
        _startIndex = startIndex;
        _mapElemPath = mapElemPath;
        _nextIndex = startIndex;
    }

    /**
     * The description index is the reason code of the description in the status items; the next
     * index moves past it.
     */
    @Override
    public void addDescription(int descriptionIndex, String infoParmName1, String infoParmVal1) {
        _descriptions.add(new String[] { Integer.toString(descriptionIndex), infoParmName1, infoParmVal1 });
        _nextIndex = Math.max(_nextIndex, descriptionIndex + 1);
    }

    @Override
    public int getNextIndex() {
        return _nextIndex;
    }

    /**
     * Adds the gathered descriptions to the item and returns it.
     */
    @Override
    public StatusItem addSingleReport(StatusItem report1) {
        for (String[] description : _descriptions) {
            report1.addDescription(Integer.parseInt(description[0]), description[1], description[2]);
        }
        return report1;
    }

    @Override
    public void setCode(final int codeIndex) {
        _code = codeIndex;
    }

    @Override
    public void setSeverity(SeverityLevel severity) {
        _severity = severity;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ValidationElemImpl)) {
            return false;
        }
        ValidationElemImpl other = (ValidationElemImpl) obj;
        return _startIndex == other._startIndex && Objects.equals(_list, other._list)
                && Objects.equals(_mapElemPath, other._mapElemPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_list, _startIndex, _mapElemPath);
    }
}

/*
 * Collects the problems logged while a script runs and keeps the worst severity among them, so
 * callers can read it without scanning the list. addItem appends an item and may raise that
 * severity. clear empties the list and resets the severity. Each problem is held in a private
 * nested type that carries a severity, a message, a source range, an element path and an
 * exception.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.mql.interpreter.MqlExecutionStatus;
import org.talend.maplang.mql.interpreter.MqlStatusItem;

/**
 * The list of problems logged by an interpreter context while running a script.
 */
public class MqlExecutionStatusImpl implements MqlExecutionStatus {

    private List<MqlStatusItem> statusItems = new ArrayList<>();

    /**
     * Starts at OK, so an empty status reports OK. Only addItem raises this value and only clear
     * lowers it.
     */
    private SeverityLevel highestSeverityLevel = SeverityLevel.OK;

    public int getSize() {
        return statusItems.size();
    }

    public void addItem(SeverityLevel severityLevel, String message, Range range, String elementPath,
            DSLException exception) {
        statusItems.add(new StatusItem(severityLevel, message, range, elementPath, exception));
        // Uses a strict comparison, so an item of the same severity leaves the value as it is. A
        // lower-severity item logged after a higher one never lowers it.
        if (severityLevel.isGreaterThan(highestSeverityLevel)) {
            highestSeverityLevel = severityLevel;
        }
    }

    public void clear() {
        statusItems.clear();
        // Resets the severity together with the list, so a reused status does not report a level
        // from an earlier run.
        highestSeverityLevel = SeverityLevel.OK;
    }

    @Override
    public SeverityLevel getHighestSeverityLevel() {
        return highestSeverityLevel;
    }

    @Override
    public List<MqlStatusItem> getStatusItems() {
        // Returns the field itself, not a copy, so the list a caller holds reflects later addItem
        // and clear calls.
        return statusItems;
    }

    /**
     * One logged problem. Its values are set only through the constructor, and the type offers no
     * setters.
     */
    private static class StatusItem implements MqlStatusItem {

        private SeverityLevel severityLevel;
        private String message;
        private Range range;
        private String elementPath;
        private DSLException exception;

        StatusItem(SeverityLevel severityLevel, String message, Range range, String elementPath,
                DSLException exception) {
            this.severityLevel = severityLevel;
            this.message = message;
            this.range = range;
            this.elementPath = elementPath;
            this.exception = exception;
        }

        @Override
        public SeverityLevel getSeverityLevel() {
            return severityLevel;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public Range getRange() {
            return range;
        }

        @Override
        public String getElementPath() {
            return elementPath;
        }

        @Override
        public DSLException getException() {
            return exception;
        }
    }
}

/*
 * Copies the status items of a DSQL execution into the map's MapExecutionStatus, and a null item
 * list adds nothing. Each item becomes a status entry whose severity is mapped one-to-one, with
 * the DSQL message as a description that uses a different description index when an exception is
 * attached. A node reference built from the map's resource path is added when the item names an
 * element path. A second description with the script line and column is added when the item has a
 * range.
 */
package org.talend.transform.runtime.dsql;

import org.talend.maplang.el.parser.Location;
import org.talend.maplang.mql.interpreter.MqlExecutionStatus;
import org.talend.maplang.mql.interpreter.MqlStatusItem;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.ModelType;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;

/**
 * Translate DSQL errors and exception to Map Status
 */
public class DSQLMapStatusHandler {

    private final MapLocation _mapLocation;
    private final MapExecutionStatus _mapExecutionStatus;

    public DSQLMapStatusHandler(MapLocation mapLocation, MapExecutionStatus mapExecutionStatus) {
        _mapLocation = mapLocation;
        _mapExecutionStatus = mapExecutionStatus;
    }

    public void setStatus(MqlExecutionStatus dsqlExecutionStatus) {
        if (dsqlExecutionStatus.getStatusItems() == null) {
            return;
        }
        // Items are added in list order; a severity that cannot be mapped throws and stops the
        // remaining items.
        dsqlExecutionStatus.getStatusItems().forEach(this::addStatusItem);
    }

    private void addStatusItem(MqlStatusItem dsqlStatusItem) {
        SeverityLevel sl = toSeverityLevel(dsqlStatusItem.getSeverityLevel());
        StatusItem si = null;
        // Items that carry an exception keep it on the status entry.
        if (dsqlStatusItem.getException() == null) {
            si = _mapExecutionStatus.addItem(sl, 328);
            si.addDescription(201, dsqlStatusItem.getMessage());
        } else {
            si = _mapExecutionStatus.addItem(sl, 328, dsqlStatusItem.getException());
            si.addDescription(200, dsqlStatusItem.getMessage());
        }

        if (dsqlStatusItem.getElementPath() != null) {
            // The map path gets a leading '/', e.g. resource path "x/y" becomes "/x/y".
            si.addNode(102, ModelType.MAP_ELEMENT.getNumValue(), new StringBuilder(String.valueOf('/')).append(_mapLocation.getResourcePath()).toString(), ModelType.MAP_ELEMENT.getNumValue(),
                    dsqlStatusItem.getElementPath());
        }
        if (dsqlStatusItem.getRange() != null) {
            // Only the start of the range is reported, as line and column.
            Location loc = dsqlStatusItem.getRange().getBeginLocation();
            si.addDescription(201, Messages.getMessage("DSQLMapStatusHandler.ScriptLocation", loc.getLine(), loc.getColumn()));
        }
    }

    private SeverityLevel toSeverityLevel(org.talend.maplang.el.parser.SeverityLevel dsqlSeverityLevel) {
        switch (dsqlSeverityLevel) {
        case OK:
            return SeverityLevel.OK;
        case INFO:
            return SeverityLevel.INFO;
        case WARN:
            return SeverityLevel.WARN;
        case ERROR:
            return SeverityLevel.ERROR;
        case FATAL:
            return SeverityLevel.FATAL;
        default:
            // Reached only by a constant other than the five mapped above.
            throw new IllegalArgumentException();
        }
    }
}

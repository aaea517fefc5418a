package org.talend.maplang.mql.interpreter;

import java.util.List;

import org.talend.maplang.el.parser.SeverityLevel;

/**
 * The problems logged while running a script.
 */
public interface MqlExecutionStatus {

    /**
     * @return the highest severity level of the logged items, OK when none was logged
     */
    SeverityLevel getHighestSeverityLevel();

    /**
     * @return the logged items, in logging order
     */
    List<MqlStatusItem> getStatusItems();
}

package org.talend.maplang.mql.interpreter;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.SeverityLevel;

/**
 * One problem logged while running a script.
 */
public interface MqlStatusItem {

    SeverityLevel getSeverityLevel();

    String getMessage();

    /**
     * @return the script range of the problem, or null
     */
    Range getRange();

    /**
     * @return the path of the output element being built, or null
     */
    String getElementPath();

    /**
     * @return the logged exception, or null for plain messages
     */
    DSLException getException();
}

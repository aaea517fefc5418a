/*
 * Defines the common contract of MQL model nodes: a source range set from offsets and lines or
 * from a Range, plus static null checks that fail with a localized MqlModelException.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.parser.Messages;

public interface MqlNode {

    static <T> T requireNonNull(T object, String key) {
        if (object == null) {
            // For example, key "range" gives message id "MqlNode.rangeNotNull".
            String msgId = "MqlNode." + key + "NotNull"; //$NON-NLS-1$ //$NON-NLS-2$
            throw new MqlModelException(Messages.getMessage(msgId));
        }
        return object;
    }

    static <T> T requireNonNull(T object, String key, Object... args) {
        if (object == null) {
            String msgId = "MqlNode." + key + "NotNull"; //$NON-NLS-1$ //$NON-NLS-2$
            throw new MqlModelException(Messages.getMessage(msgId, args));
        }
        return object;
    }

    void setRange(int start, int end, int startLine, int endLine);

    void setRange(Range range);

    Range getRange();

    boolean hasRange();
    
}

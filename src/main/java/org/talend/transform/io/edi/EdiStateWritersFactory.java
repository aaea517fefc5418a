package org.talend.transform.io.edi;

import org.talend.transform.io.edi.edifact.EdifactConfiguration;
import org.talend.transform.io.edi.edifact.EdifactMutableDelimiters;
import org.talend.transform.io.edi.edifact.EdifactStateWriters;
import org.talend.transform.io.edi.states.EdiStateWriters;
import org.talend.transform.io.edi.x12.X12Configuration;
import org.talend.transform.io.edi.x12.X12StateWriters;

/**
 * Creates the appropriate EdiStateWriters state machine, depending on the type
 * of the EdiConfiguration.
 */
public class EdiStateWritersFactory {

    /**
     * Creates an EdiWriters state machine object based on the passed
     * configuration type.
     * 
     * @param configuration
     *            the writer configuration. Used for type checking.
     * @return the appropriate EDI state machine, null if the configuration type
     *         is not purely edifact or x12 related.
     */
    public static EdiStateWriters create(EdiConfiguration configuration) {

        // Edifact is tested first, so a configuration that matches both types gets the Edifact
        // writers. Any other type yields null.
        if (configuration instanceof EdifactConfiguration)
            return new EdifactStateWriters((EdifactConfiguration) configuration,
                    new EdifactMutableDelimiters((EdifactConfiguration) configuration));

        if (configuration instanceof X12Configuration)
            return new X12StateWriters((X12Configuration) configuration,
                    new MutableEdiDelimiters<>((X12Configuration) configuration));

        // else do not pass "go"
        return null;
    }

}

package org.talend.transform.runtime.lib;

import org.talend.transform.io.config.IOConfig;
import org.talend.transform.runtime.base.executor.ExecutorConfigBase;
import org.talend.transform.runtime.common.StructLocation;

/**
 * Executor configuration for a structure conversion: the input and output configurations read
 * from the structure folder (inprops.json and outprops.json).
 */
public class StructConverterConfig extends ExecutorConfigBase {

    /**
     * Reads the configurations of the structure folder "__tdm/&lt;project&gt;/Structures/&lt;path&gt;".
     */
    public StructConverterConfig(ClassLoader cl, String projectName, String relativeStructPath) {
        this(cl, new StructLocation(projectName, relativeStructPath).getResourcePath());
    }

    public StructConverterConfig(ClassLoader cl, String folderName) {
        super(cl, folderName);
    }

    public StructConverterConfig(IOConfig inProps, IOConfig outProps) {
        super(inProps, outProps);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Structure converter configuration\n");
        sb.append(super.toString());
        return sb.toString();
    }
}

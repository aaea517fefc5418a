/*
 * Chooses the XQuery executor for a map. Iso maps get XQueryIsoExecImpl without compiling the
 * configured XQuery. Other maps compile it through XQueryExecutorImpl with a listener bound to the
 * status.
 */
package org.talend.transform.runtime.lib;

import org.talend.transform.runtime.common.MapConfigurationException;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.lib.xquery.XQueryCompileException;
import org.talend.transform.runtime.lib.xquery.XQueryExecutor;
import org.talend.transform.runtime.lib.xquery.XQueryExecutorImpl;
import org.talend.transform.runtime.lib.xquery.XQueryIsoExecImpl;

public class MapXQueryExecutorFactory {

    public static XQueryExecutor get(MapExecutorConfig config, MapExecutionStatus status) throws MapConfigurationException {
        if (config.isIsoMap()) {
            return new XQueryIsoExecImpl();
        }
        try {
            return new XQueryExecutorImpl(config, new CompilationErrorListener(status, config.getXquery()));
        } catch (XQueryCompileException e) {
            // The message is the status text, which the compilation listener was given; the
            // original exception is not attached.
            throw new MapConfigurationException(status.toString());
        } catch (Exception e) {
            // Any other construction failure is wrapped with its cause kept.
            throw new MapConfigurationException(e);
        }
    }

}

/*
 * OSGi bundle activator that creates one DSQLMapExecutor on start and registers it with
 * MapExecutorFactory, then unregisters that same instance on stop.
 */
package org.talend.transform.runtime.dsql;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.talend.transform.runtime.common.MapExecutorFactory;

public class Activator implements BundleActivator {
    private DSQLMapExecutor _mapExecutor = null;

    public void start(BundleContext context) throws Exception {
        _mapExecutor = new DSQLMapExecutor();
        MapExecutorFactory.register(_mapExecutor);
    }

    public void stop(BundleContext context) throws Exception {
        // The check covers stop running after a start whose executor constructor failed, which
        // leaves the field null.
        if (_mapExecutor != null) {
            MapExecutorFactory.unRegister(_mapExecutor);
        }
    }
}

/*
 * Gives access to MapExecutor instances through one lazily created factory whose static accessors
 * delegate to the base class's Eclipse, standard and DSQL lookups. register and unRegister change
 * the same list object that the constructor hands to the base class.
 */
package org.talend.transform.runtime.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton factory for MapExecutor executors. Executors added through register become the base
 * class's candidate list, used when the service loader finds none.
 */
public class MapExecutorFactory extends CommonExecutorFactory<MapExecutor> {

    /**
     * Created on the first call to getMapExecutorFactory and read only under the class lock.
     */
    private static MapExecutorFactory _service;

    /**
     * A synchronized wrapper, because register and unRegister take no lock of their own.
     */
    private static final List<MapExecutor> _osgiRegistered = Collections.synchronizedList(new ArrayList<MapExecutor>());

    private MapExecutorFactory() {
        super(MapExecutor.class, _osgiRegistered);
    }

    public static synchronized MapExecutorFactory getMapExecutorFactory() {
        if (_service == null) {
            _service = new MapExecutorFactory();
        }
        return _service;
    }

    public synchronized static MapExecutor forEclipse() {
        return getMapExecutorFactory().getEclipseExecutor();
    }

    public synchronized static MapExecutor forStandard() {
        return getMapExecutorFactory().getStandardExecutor();
    }

    public synchronized static MapExecutor forDSQL() {
        return getMapExecutorFactory().getDSQLExecutor();
    }

    public static void register(MapExecutor executor) {
        _osgiRegistered.add(executor);
    }

    public static void unRegister(MapExecutor executor) {
        _osgiRegistered.remove(executor);
    }

    /**
     * true gives forEclipse and false gives forStandard; the DSQL executor is reached only through
     * forDSQL.
     */
    public static synchronized MapExecutor get(boolean requiresEclipseRuntime) {
        return (requiresEclipseRuntime) ? forEclipse() : forStandard();
    }

}

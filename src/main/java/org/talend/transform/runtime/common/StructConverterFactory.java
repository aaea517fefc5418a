/*
 * Provides one lazily created, process-wide factory for StructConverter instances. It is backed by
 * a static synchronized list that register and unRegister fill and empty. That same list object is
 * passed to the CommonExecutorFactory superclass when the single instance is built. Callers pick a
 * converter through get, which routes to the superclass's Eclipse or standard executor lookup.
 */
package org.talend.transform.runtime.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StructConverterFactory extends CommonExecutorFactory<StructConverter> {

    private static StructConverterFactory _service;

    /**
     * The list is static, so it is shared by every caller. Its synchronized wrapper lets register
     * and unRegister run on any thread without further locking.
     */
    private static final List<StructConverter> _osgiRegistered = Collections.synchronizedList(new ArrayList<StructConverter>()) ;

    private StructConverterFactory() {
        super(StructConverter.class, _osgiRegistered);
    }

    /**
     * The instance is created under the class lock, so concurrent first calls still end up sharing
     * one factory.
     */
    public static synchronized StructConverterFactory getStructExecutorFactory() {
        if (_service == null) {
            _service = new StructConverterFactory() ;
        }
        return _service;
    }

    public synchronized static StructConverter forEclipse() {
        return getStructExecutorFactory().getEclipseExecutor();
    }

    public synchronized static StructConverter forStandard() {
        return getStructExecutorFactory().getStandardExecutor();
    }

    public static void register(StructConverter executor) {
        _osgiRegistered.add(executor);
    }

    public static void unRegister(StructConverter executor) {
        _osgiRegistered.remove(executor);
    }

    /**
     * true selects forEclipse and false selects forStandard; the no-argument overload passes
     * false.
     */
    public static synchronized StructConverter get(boolean requiresEclipseRuntime) {
        return (requiresEclipseRuntime) ? forEclipse() : forStandard();
    }

    public static synchronized StructConverter get() {
        return get(false);
    }

}

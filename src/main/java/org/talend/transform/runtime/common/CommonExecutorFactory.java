package org.talend.transform.runtime.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Predicate;

/**
 * Generic factory for reading a CommonExecutor using the service loader
 * 
 *
 * @param <T> Executor type or sub-type
 */
public class CommonExecutorFactory<T extends CommonExecutor> {

    private final ServiceLoader<T> _loader;
    private final List<T> _osgiRegistered;

    /**
     * Usual Constructor
     * 
     * @param clazz CommonExecutor Class
     * @param osgiRegistered List of registered executors
     */
    public CommonExecutorFactory(Class<T> clazz, List<T> osgiRegistered) {
        super();
        // Providers are found through this factory's own class loader rather than the thread
        // context loader.
        _loader = ServiceLoader.load(clazz, CommonExecutorFactory.class.getClassLoader());
        _osgiRegistered = osgiRegistered;
    }


    /**
     * Return a CommonExecutor instance for Eclipse Runtime.
     * @return an instance
     */
    public T getEclipseExecutor() {
        // If several executors qualify, the first one found wins, taking service-loader order
        // before the OSGi list.
        return getExecutor(CommonExecutor::isEclipseRuntime);
    }

    /**
     * Return a CommonExecutor instance for Standard Runtime.
     * @return an instance
     */
    public T getStandardExecutor() {
        return getExecutor(CommonExecutor::isStandardRuntime);
    }

    /**
     * Return a CommonExecutor instance for DSQL Runtime.
     * @return an instance
     */
    public T getDSQLExecutor() {
        return getExecutor(CommonExecutor::isDSQLRuntime);
    }

    private T getExecutor(Predicate<T> predicate) {
        final List<T> execList = getAllExecutors();
        final Optional<T> exec = execList.stream().filter(predicate).findFirst();

        if (exec.isPresent()) {
            return exec.get();
        }
        // Thrown when no executor from either source matches the requested runtime.
        throw new RuntimeException(Messages.getMessage("CommonExecutorFactory_NoRuntime"));
    }

    private List<T> getAllExecutors() {
        // Providers are listed again on every request; ServiceLoader caches the instances it has
        // already created.
        final Iterator<T> processors = _loader.iterator();
        final List<T> execList = new ArrayList<>();

        while (processors.hasNext()) {
            execList.add(processors.next());
        }

        // fall back to the OSGi-registered executors when the service loader found none
        if (execList.size() == 0) {
            // The OSGi list is used only when the service loader returns nothing; the two sources
            // are never merged.
            execList.addAll(_osgiRegistered);
        }
        return execList;
    }


}

// Stand-in for the team repository server's service base (the server cannot be had here).
package com.ibm.team.repository.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Services find each other here: the host registers each one under its interface.
 */
public abstract class AbstractService {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<Class<?>, Object>();

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public <T> T getService(Class<T> type) {
        return find(type);
    }

    /** The service registered under the type. */
    public static <T> T find(Class<T> type) {
        T service = type.cast(SERVICES.get(type));
        if (service == null)
            throw new IllegalStateException("No service registered for " + type.getName()); //$NON-NLS-1$
        return service;
    }
}

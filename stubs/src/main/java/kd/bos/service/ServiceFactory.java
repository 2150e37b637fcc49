// Stand-in for the platform's ServiceFactory: finds a service's implementation through the registry.
package kd.bos.service;

import kd.bos.standin.Registry;

public class ServiceFactory {
    public static <T> T getService(Class<T> serviceClass) {
        Object service = Registry.lookup(serviceClass.getName());
        if (service == null) {
            throw new IllegalStateException("no service registered for " + serviceClass.getName());
        }
        return serviceClass.cast(service);
    }
}

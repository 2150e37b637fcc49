// Stand-in for the platform's DispatchServiceHelper: calls a method of a service found by its name in the registry.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.standin.Registry;

public class DispatchServiceHelper {
    /** The stand-in has one server, so every application's services are in the one registry. */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... paras) {
        Object service = Registry.lookup(serviceName);
        if (service == null) {
            throw new IllegalStateException("no service registered for " + serviceName);
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == paras.length) {
                try {
                    return m.invoke(service, paras);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(serviceName + " has no method " + methodName + " with " + paras.length + " argument(s)");
    }
}

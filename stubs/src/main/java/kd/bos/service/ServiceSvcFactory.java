// Stand-in for the platform's ServiceSvcFactory: hands on to ServiceFactory, which finds services through the registry.
package kd.bos.service;

public class ServiceSvcFactory {
    public static Object getService(Class<?> serviceClass) {
        return ServiceFactory.getService(serviceClass);
    }
}

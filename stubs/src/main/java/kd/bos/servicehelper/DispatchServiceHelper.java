/*
 * Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: invokeBizService reaches the
 * replacements of the other app's services in stubs/ (kd.mpscmm.msbd.service), looked up by app and service
 * name, and calls the named method with the arguments by reflection.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.msbd.service.DataCtrlServiceImpl;
import kd.mpscmm.msbd.service.QuotaServiceImpl;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("msbd/msbdQuotaService", new QuotaServiceImpl());
        SERVICES.put("msbd/DataCtrlService", new DataCtrlServiceImpl());
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        // The cloud id plays no part in the lookup and appears only in the error text. The
        // platform routes the call by cloud and app to the other app's service, while this stub
        // finds only the two services registered above.
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalArgumentException("No service " + serviceName + " in app " + cloudId + "/" + appId);
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " with " + args.length + " arguments on " + serviceName);
    }
}

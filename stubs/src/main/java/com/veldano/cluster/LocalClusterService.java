// Stand-in for the cluster of other servers (a host these machines lack): an in-process cluster of one peer.
package com.veldano.cluster;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each message, named "handlerName.methodName", straight to the method of the handler set under that name, as a
 * peer server would receive it. The peer's id is this service's id; a message that excludes it is not delivered.
 */
public class LocalClusterService implements IClusterService {

    private static Logger log = LoggerFactory.getLogger(LocalClusterService.class);

    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    private String id = LocalClusterService.class.getSimpleName();

    private IScope globalScope;

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets the global scope whose applications getScope returns.
     */
    public void setGlobalScope(IScope globalScope) {
        this.globalScope = globalScope;
    }

    @Override
    public void setHandler(String name, Object handler) {
        handlers.put(name, handler);
    }

    @Override
    public void sendMessage(String method, Object[] args, boolean toParents, boolean toChildren) {
        deliver(method, args);
    }

    @Override
    public void sendMessageExcludes(String method, Object[] args, String[] excludeIds, boolean toParents, boolean toChildren) {
        if (excludeIds == null || !Arrays.asList(excludeIds).contains(id)) {
            deliver(method, args);
        }
    }

    @Override
    public String getParentIdForInvoke() {
        return id;
    }

    @Override
    public IScope getScope(String appName) {
        return globalScope != null ? globalScope.getScope(appName) : null;
    }

    private void deliver(String method, Object[] args) {
        int dot = method.lastIndexOf('.');
        Object handler = handlers.get(dot > 0 ? method.substring(0, dot) : "");
        String methodName = method.substring(dot + 1);
        if (handler == null) {
            log.debug("No handler for {}", method);
            return;
        }
        for (Method m : handler.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    m.invoke(handler, args);
                } catch (Exception e) {
                    log.warn("Delivery of {} failed", method, e);
                }
                return;
            }
        }
        log.debug("No method for {}", method);
    }

}

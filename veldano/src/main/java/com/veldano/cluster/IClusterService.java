package com.veldano.cluster;

import org.red5.server.api.scope.IScope;

/**
 * Links this server with the other servers of a cluster: messages sent here reach the handler that each
 * server has set under the message's name.
 */
public interface IClusterService {

    /**
     * Sets the handler that receives the messages sent under the given name.
     */
    void setHandler(String name, Object handler);

    void sendMessage(String method, Object[] args, boolean toParents, boolean toChildren);

    void sendMessageExcludes(String method, Object[] args, String[] excludeIds, boolean toParents, boolean toChildren);

    /**
     * Returns the id of the parent server that invokes are sent through.
     */
    String getParentIdForInvoke();

    IScope getScope(String appName);

}

/*
 * Declares a module contract holding a Red5 root scope, an on/off flag and an initialization hook.
 */
package com.veldano.server.plugin.simpleauth.interfaces;

import org.red5.server.api.scope.IScope;

public interface IModuleOnConnectAuthenticate {
    public void setRootScope(IScope scope);
    public IScope getRootScope();
    boolean isEnabled();

    void setEnabled(boolean enabled);

    void initialize();
}

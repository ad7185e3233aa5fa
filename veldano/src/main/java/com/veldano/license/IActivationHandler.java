package com.veldano.license;

/**
 * Receives the outcome of the licence check.
 */
public interface IActivationHandler {

    /**
     * Hands the licence state ("true" or "false") to every registered plug-in.
     */
    void notifyPlugins(String valid);

    /**
     * Says whether the caller is a registered plug-in.
     */
    boolean audit(IAuditable caller);

}

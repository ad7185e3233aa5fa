/*
 * Routes licence results through the LicenseManager singleton: notifyPlugins passes the state to
 * each plug-in it lists, and audit accepts a caller only if that list contains it.
 */
package com.veldano.license;

import com.veldano.plugin.VeldaNoPlugin;

/**
 * Activation handler for the plug-ins registered with the LicenseManager.
 */
public class PluginActivationHandler implements IActivationHandler {

    @Override
    public void notifyPlugins(String valid) {
        for (VeldaNoPlugin plugin : LicenseManager.getInstance().getPlugins()) {
            plugin.setValidatedLicense(valid);
        }
    }

    @Override
    public boolean audit(IAuditable caller) {
        return LicenseManager.getInstance().getPlugins().contains(caller);
    }

}

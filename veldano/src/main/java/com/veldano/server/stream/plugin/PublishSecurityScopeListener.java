/*
 * Listens for scope creation. For each application scope whose handler is a
 * MultiThreadedApplicationAdapter, it logs the scope and plug-in names at debug level and
 * registers the given IStreamPublishSecurity on that adapter. All other scopes and all removals
 * are left alone.
 */
package com.veldano.server.stream.plugin;

import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.stream.IStreamPublishSecurity;

/**
 * Registers the plug-in's publish security on each application scope created after the plug-in started.
 */
class PublishSecurityScopeListener implements IScopeListener {

	private final RTPPlugin plugin;

	private final IStreamPublishSecurity security;

	PublishSecurityScopeListener(RTPPlugin plugin, IStreamPublishSecurity security) {
		this.plugin = plugin;
		this.security = security;
	}

	public void notifyScopeCreated(IScope scope) {
		// The type test limits registration to application scopes. The instanceof test guards the
		// cast to the adapter class that offers registerStreamPublishSecurity.
		if (scope.getType() == ScopeType.APPLICATION && scope.getHandler() instanceof MultiThreadedApplicationAdapter) {
			RTPPlugin.logger.debug("Publish security for {} of {}", scope.getName(), plugin.getName());
			((MultiThreadedApplicationAdapter) scope.getHandler()).registerStreamPublishSecurity(security);
		}
	}

	/**
	 * Removal does nothing, so no registration is undone here.
	 */
	public void notifyScopeRemoved(IScope scope) {
	}

}

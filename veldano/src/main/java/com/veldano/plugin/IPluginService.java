package com.veldano.plugin;

import java.util.List;

import org.springframework.core.io.Resource;

/**
 * A service that a plug-in offers to other parts of the server.
 */
public interface IPluginService {

    List<Resource> handleResourceRequest(Object[] params);

}

/*
 * Provides the common base for RTP plugin handlers. It is a MINA I/O handler that keeps the
 * adapter's default callbacks and also a Red5 plugin handler. It stores the application and the
 * plugin properties in protected fields, which subclasses use from their own init.
 */
package com.veldano.server.stream.rtsp;

import java.util.Map;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.plugin.IRed5PluginHandler;

/**
 * Base class for RTP implementation
 */
public abstract class RTPBase extends IoHandlerAdapter implements IRed5PluginHandler {

	/**
	 * Plugin properties
	 */
    protected Map<String, Object> properties; 
    
    /**
     * Application resource
     */
    protected MultiThreadedApplicationAdapter application;

    public abstract void init();
    
    public void setApplication(MultiThreadedApplicationAdapter application) {
	    this.application = application;
    }
	
	public void setProperties(Map<String, Object> props) {
	    properties = props;
    }
	
}

package com.veldano.server.stream.rtsp.request;

import com.veldano.server.stream.VeldaNoIO;

public class RTSPRequestURI {

	private String protocol = null;

	private String host = null;

	private String port = null;

	private String path = null;

	private String streamName = null;

	public RTSPRequestURI() {

	}

	public String getStreamName() {
		return streamName;
	}
	
	/**
	 * Return protocol specified in RTSP request URI
	 * 
	 * @return Protocol
	 * 
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * Return host in RTSP request URI
	 * 
	 * @return Host
	 */
	public String getHost() {
		if (host != null && host.startsWith(RTSPRequestStrings.decrypt(""))) {
			return host.substring(1);
		}
		return host;
	}

	/**
	 * Return path in RTSP request URI
	 * 
	 * @return Path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Return port in RTSP request URI
	 * 
	 * @return Port
	 */
	public String getPort() {
		return port;
	}

	

	/**
	 * Set protocol
	 * 
	 * @param protocol
	 *            RTSP URI protocol
	 */
	public void setProtocol(final String protocol) {
		this.protocol = protocol;
	}

	

	/**
	 * Sets host
	 * 
	 * @param host
	 *            RTSP URI host
	 */
	public void setHost(final String host) {
		this.host = host;
	}

	/**
	 * Sets port
	 * 
	 * @param port
	 *            RTSP URI port
	 */
	public void setPort(final String port) {
		this.port = port;
	}

	/**
	 * Sets path
	 * 
	 * @param path
	 *            RTSP URI path
	 */
	public void setPath(final String path) {
		VeldaNoIO.debug(RTSPRequestStrings.decrypt("") + path);
		this.path = path;
	}

	public void parse(final String requestURI) {

	}

	public void setStreamName(final String streamName) {
		VeldaNoIO.debug(RTSPRequestStrings.decrypt("")
				+ streamName);
		this.streamName = streamName;
	}

}

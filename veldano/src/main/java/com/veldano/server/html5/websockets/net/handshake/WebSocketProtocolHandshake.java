package com.veldano.server.html5.websockets.net.handshake;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * The old (draft-hixie-75) handshake: answers 101 with the origin and location of the request.
 * A draft-76 request (Sec-WebSocket-Key1/Key2) is not answered: its challenge needs the eight bytes after
 * the headers, which the decoder does not pass on.
 */
public class WebSocketProtocolHandshake implements IWebsocketProtocolHandshake {

	private static final int VERSION = 75;

	protected final Map<String, String> headers;

	protected final String url;

	protected byte[] response;

	public WebSocketProtocolHandshake(Map<String, String> headers, String url) {
		this.headers = headers;
		this.url = url;
	}

	@Override
	public boolean activate() {
		if (url == null || header(headers, "Sec-WebSocket-Key1") != null || header(headers, "Sec-WebSocket-Key2") != null) {
			return false;
		}
		String answer = "HTTP/1.1 101 Web Socket Protocol Handshake\r\n" + "Upgrade: WebSocket\r\n" + "Connection: Upgrade\r\n" + "WebSocket-Origin: " + header(headers, "Origin") + "\r\n" + "WebSocket-Location: ws://" + header(headers, "Host") + "/" + url + "\r\n\r\n";
		response = answer.getBytes(StandardCharsets.US_ASCII);
		return true;
	}

	/**
	 * Returns the value of the header, its name matched without regard to case, or null.
	 */
	static String header(Map<String, String> headers, String name) {
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		return null;
	}

	@Override
	public IoBuffer getResponse() {
		return response == null ? null : IoBuffer.wrap(response);
	}

	@Override
	public int getVersion() {
		return VERSION;
	}

	@Override
	public String getContextPath() {
		return url;
	}

}

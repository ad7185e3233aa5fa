package com.veldano.server.html5.websockets.net.handshake;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;

/**
 * The opening handshake of RFC 6455: answers 101 with the accept key made from the client's key.
 */
public class WebsocketProtocolHandshake6455 extends WebSocketProtocolHandshake {

	// RFC 6455, section 1.3
	private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	// RFC 6455, section 4.1
	private static final int VERSION = 13;

	public WebsocketProtocolHandshake6455(Map<String, String> headers, String url) {
		super(headers, url);
	}

	@Override
	public boolean activate() {
		String key = header(headers, "Sec-WebSocket-Key");
		if (key == null || url == null) {
			return false;
		}
		String answer = "HTTP/1.1 101 Switching Protocols\r\n" + "Upgrade: websocket\r\n" + "Connection: Upgrade\r\n" + "Sec-WebSocket-Accept: " + acceptKey(key) + "\r\n\r\n";
		response = answer.getBytes(StandardCharsets.US_ASCII);
		return true;
	}

	/**
	 * Base64 of the SHA-1 of the client's key joined with the GUID (RFC 6455, section 4.2.2).
	 */
	static String acceptKey(String key) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] digest = sha1.digest((key.trim() + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII));
			return Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int getVersion() {
		return VERSION;
	}

}

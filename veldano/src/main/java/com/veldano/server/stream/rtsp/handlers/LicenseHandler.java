/*
 * Answers a license token request. When the TOKEN_REQUEST header is present, the hex token is
 * decrypted with a static PrivateKey. The trimmed plaintext is hashed, the hash is encrypted with
 * the same key, and the Base64 result goes back in a response header before the session's user
 * agent is set. The key is built lazily on the first token from five Base64 parts read as PKCS#8.
 * Errors are printed and the handler carries on, so the response still gets a status line and a
 * header.
 */
package com.veldano.server.stream.rtsp.handlers;

import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.rtsp.RTSPMessage;
import com.veldano.server.stream.rtsp.RTSPMethodHandler;
import com.veldano.server.stream.rtsp.RTSPVersion;
import com.veldano.server.stream.rtsp.header.RTSPRequestHeader;
import com.veldano.server.stream.rtsp.response.RTSPStatusCodes;
import com.veldano.server.stream.rtsp.response.RTSPStatusLine;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

public class LicenseHandler extends RTSPMethodHandler {

	private boolean initialized;
	
	/**
	 * Static, so a key loaded by one instance serves every instance; it stays null until a load
	 * succeeds, and a failed load leaves it null so the next token request tries again.
	 */
	public static PrivateKey privateKey;
	
	@Override
	protected void handleRequestHeaders(RTSPMessage request, RTSPMessage response) {
	}

	@Override
	public RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage request) {
		RTSPMessage response = new RTSPMessage(null);
		// General Headers
		handleGeneralHeaders(request, response);
		// Request Headers
		handleRequestHeaders(request, response);
		// Without this header the method returns a response holding only the general headers and
		// no status line.
		String token = (String) request.getHeaders().get(RTSPRequestHeader.TOKEN_REQUEST.toString());
		if (token != null) {
			if (privateKey == null) {
				try {			
					loadPrivateKey();
				} catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException e) {
					// A load failure is only printed, and privateKey stays null for the decrypt
					// step below.
					e.printStackTrace();
				}			
			}				
			// This initial value is what the header carries if decrypting or signing throws; it
			// becomes null if signDigest returns null.
			String dig = SetupHandler$AnnounceHandler.decrypt("");
			try {
				Cipher cipher = Cipher.getInstance(SetupHandler$AnnounceHandler.decrypt(""));
				cipher.init(Cipher.DECRYPT_MODE, privateKey);				
				Hex hex = new Hex();
				// Hex.decode turns each pair of hex characters into one byte, so a 256-character
				// token gives 128 cipher bytes; a token of odd length throws DecoderException.
				byte[] dec = cipher.doFinal(hex.decode(token.getBytes()));
				// Decoded with the platform default charset and trimmed, so trailing whitespace or
				// a newline from the client does not change the digest.
				String str = new String(dec);
				dig = signDigest(str.trim());
			} catch (IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
				e.printStackTrace();
			} catch (SignatureException e) {
				e.printStackTrace();
			} catch (DecoderException e) {
				e.printStackTrace();
			}				
			// The status line is set whether or not decryption succeeded.
			String statusMessage = RTSPStatusCodes.getStatusCodes().get(SetupHandler$AnnounceHandler.decrypt(""));
			response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, SetupHandler$AnnounceHandler.decrypt(""), statusMessage)); 
			response.addHeader(SetupHandler$AnnounceHandler.decrypt(""), dig); 
			
			ClientSessionAttributes sessionAttributes = ClientSessionAttributes.get(connection);
			// A connection without attributes still gets the response, but no user agent is
			// recorded.
			if (sessionAttributes != null) {
				sessionAttributes.setUserAgent(SetupHandler$AnnounceHandler.decrypt(""));
			}
		}	
		return response;
	}

	/**
	 * Hashes the message, encrypts the hash with the private key in ENCRYPT_MODE, and returns the
	 * result as Base64 text, or null when the padding is unavailable.
	 */
	private String signDigest(String message) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, IllegalBlockSizeException, BadPaddingException {
		MessageDigest md = MessageDigest.getInstance(SetupHandler$AnnounceHandler.decrypt(""));
		// getBytes uses the platform default charset, so the same text may hash differently on
		// hosts with different defaults.
		byte[] data = md.digest(message.getBytes());
		try {
			Cipher cipher = Cipher.getInstance(SetupHandler$AnnounceHandler.decrypt(""));
			cipher.init(Cipher.ENCRYPT_MODE, privateKey);
			byte[] enc = cipher.doFinal(data);
			String str = new String(Base64.encodeBase64(enc));	
			return str;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return null;
		}
	}	
	
	// Assembles the Base64 encoded PKCS#8 key from its parts
    private void loadPrivateKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		// The five parts are joined in this order into one Base64 string, and a different order
		// would decode to different bytes.
		StringBuilder buf = new StringBuilder();
		buf.append(KeyPartsLookup.lookup(SetupHandler$AnnounceHandler.decrypt("")));
		buf.append(KeyPartsLookup.lookup(SetupHandler$AnnounceHandler.decrypt("")));
		buf.append(KeyPartsLookup.lookup(SetupHandler$AnnounceHandler.decrypt("")));
		buf.append(KeyPartsLookup.lookup(SetupHandler$AnnounceHandler.decrypt("")));
		buf.append(KeyPartsLookup.lookup(SetupHandler$AnnounceHandler.decrypt("")));
		byte[] keyb = buf.toString().getBytes();
    	Base64 base64 = new Base64();
        // KeyFactory throws InvalidKeySpecException if these bytes do not parse as a PKCS#8 key
        // for the requested algorithm.
        byte [] decoded = base64.decode(keyb);        
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decoded);
        KeyFactory kf = KeyFactory.getInstance(SetupHandler$AnnounceHandler.decrypt(""));
        // Assigned last, so privateKey is set only after every earlier step has succeeded.
        privateKey = kf.generatePrivate(spec);
    }	
	
}

/*
 * Decodes bytes from a MINA session as either a WebSocket opening handshake or WebSocket frames,
 * choosing by whether the session attributes report a version of zero. A handshake request is read
 * line by line into a request path and a header map, then written out as one of two handshake
 * objects. A frame is parsed into a FrameHeader, its extended length and masking key are read, and
 * its payload is taken only once the whole frame has arrived. Ping frames get a pong, pong frames
 * are dropped, and text or binary payloads go as JSON through processPacket and handleInvoke,
 * which build BMPacket objects from the remote address and session attributes that doDecode stores
 * first.
 */
package com.veldano.server.html5.websockets.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.server.html5.websockets.net.frame.FrameHeader;
import com.veldano.server.html5.websockets.net.handshake.WebSocketProtocolHandshake;
import com.veldano.server.html5.websockets.net.handshake.WebsocketProtocolHandshake6455;
import com.veldano.server.html5.websockets.net.response.PingAppDataResponse;
import com.veldano.server.html5.websockets.session.WebsocketsSessionAttributes;
import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.BMPacketType;
import com.veldano.server.secondscreen.io.object.BMAddress;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.io.object.PingMessage;
import com.veldano.server.secondscreen.net.NetworkUtil;
import com.veldano.server.secondscreen.plugin.SecondScreen;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * As a CumulativeProtocolDecoder, returning false keeps the unread bytes and waits for more data,
 * while returning true after consuming bytes lets MINA call doDecode again if bytes remain.
 */
public class WebsocketsProtocolDecoder extends CumulativeProtocolDecoder {

	/**
	 * The low four bits of the first frame byte hold the opcode.
	 */
	private static final int OPCODE_MASK = 0x0F;
	/**
	 * The low seven bits of the second frame byte hold the base payload length: 0 to 125 directly,
	 * or 126 and 127 as markers for a longer length field.
	 */
	private static int PAYLOAD_LEN_MASK = 0x7f;
	/**
	 * The high bit of the second frame byte marks a masked payload.
	 */
	private static final int MASK_BIT = 0x80;

	// remoting
	public static final int VERSION = 0x1F;
	/**
	 * These values are matched against the numeric type field of an incoming JSON message in
	 * processPacket.
	 */
	public static final int INVOKE = 0x20;
	public static final int PING = 0x23;
	/**
	 * ECHO is matched but produces no packet.
	 */
	public static final int ECHO = 0x24;

	protected static Logger log = Red5LoggerFactory.getLogger(WebsocketsProtocolDecoder.class);

	/**
	 * Both fields are set at the start of every doDecode call and read by processPacket,
	 * handleInvoke and their helpers, so those methods rely on doDecode having run first.
	 */
	private WebsocketsSessionAttributes sessionAttributes;
	private String remoteAddress;

	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		// get the remote address
		remoteAddress = session.getRemoteAddress().toString();
		// When the address text starts with the given prefix, exactly one leading character is
		// dropped.
		if (remoteAddress.startsWith(WebsocketsStrings.decryptString(""))) {
			remoteAddress = remoteAddress.substring(1);
		}
		// split takes a regular expression, and only the text before the first match is kept.
		remoteAddress = remoteAddress.split(WebsocketsStrings.decryptString(""))[0];
		// Addresses that NetworkUtil reports as private are replaced by a fixed value.
		if (NetworkUtil.isPrivate(remoteAddress)) {
			remoteAddress = WebsocketsStrings.decryptString("");
		}
		sessionAttributes = WebsocketsSessionAttributes.getSessionAttributes(session);
		// A version of zero sends the bytes through handshake parsing; any other value treats them
		// as frames.
		if (sessionAttributes.getVersion() == 0) {
			return decodeHandshake(session, in, out);
		} else {
			return decodeFrame(session, in, out);
		}
	}

	private boolean decodeFrame(IoSession session, IoBuffer in, ProtocolDecoderOutput output) {
		log.debug(WebsocketsStrings.decryptString(""));
		// At least the two fixed header bytes must be present before anything is parsed; otherwise
		// false waits for more data.
		if (in.remaining() > 1) {
			// The copy starts at the current read position, so offsets in data count from the
			// frame start, and the buffer's own position is not moved here.
			byte[] data = Arrays.copyOfRange(in.array(), in.arrayOffset() + in.position(), in.array().length);
			FrameHeader header = parseFrameHeader(data);
			// These opcode checks only log; close frames fall through to unmaskPayload, which
			// returns null for them.
			if (header.opCode == 8) {
				log.debug(WebsocketsStrings.decryptString(""));
			} else if (header.opCode == 9) {
				log.debug(WebsocketsStrings.decryptString(""));
			} else if (header.opCode == 10) {
				log.debug(WebsocketsStrings.decryptString(""));
			}
			// The four-byte masking key follows any extended length field.
			if (header.isMasked) {
				header.headerSize += 4;
			}

			// A base length of 126 means the next two bytes hold the real length, for example 0x01
			// 0x2C gives 300; 127 means the next eight bytes hold it.
			if (header.payloadLen == 126) {
				header.headerSize += 2; // read 2 more bytes (unsigned short)
			} else if (header.payloadLen == 127) {
				header.headerSize += 8; // read 8 more bytes (unsigned long)
			}
			// Returning before reading leaves the position unchanged, so the same bytes are parsed
			// again once more arrive.
			if (in.remaining() < header.headerSize) {
				return false; // the rest of the header comes in a later read
			}
			// Replaces the marker length with the real length and fills the masking key, both read
			// from data.
			readExtendedLength(header, data);
			int len = header.payloadLen;
			// make sure it is there
			if (in.remaining() >= (header.payloadLen + header.headerSize)) {
				// The payload is read only when header and payload are both fully buffered;
				// otherwise control reaches the final false with the position untouched.
				byte[] payload = new byte[header.payloadLen];
				int i = 0;
				// skip the header
				in.skip(header.headerSize);
				// read the payload
				while (len-- > 0) {
					// Reading byte by byte advances the position past exactly this frame, leaving
					// any following frame for the next doDecode call.
					payload[i++] = in.get();
				}
				// A ping's data is unmasked and echoed back in an opcode 10 frame built by
				// encodeFrame.
				if (header.opCode == 9) {
					// write back a pong frame using the encode frame method
					for (int m = 0; header.isMasked && m < payload.length; m++) payload[m] ^= header.maskingVal[m % 4];	// a pong echoes the ping's data unmasked
					byte[] responseBytes = encodeFrame(10, payload);
					// send it back via the ping app data response
					output.write(new PingAppDataResponse(responseBytes));
					return true;
				} else if (header.opCode == 10) {
					// pong frames are ignored
					return true;
				} else {
					// Opcodes other than 1 and 2 give null, so such frames are consumed with no
					// output.
					String decodedPayload = unmaskPayload(header, payload);
					if (decodedPayload != null) {
						// first convert the payload to json
						JsonObject json = new JsonParser().parse(decodedPayload).getAsJsonObject();
						// use the decode method to write back to output
						BMPacket packet = processPacket(json);
						// A null packet, from a missing type field, a VERSION or ECHO message, or
						// an invoke handled directly, forwards nothing.
						if (packet != null) {
							// write to the application level decoder
							output.write(packet);
						}
					}
					return true;
				}
			}
		}
		// Reached when fewer than two bytes are buffered or the frame is not yet complete.
		return false;
	}

	/**
	 * Returns null for a null object or one without the type field; getAsInt throws if that field
	 * is not numeric.
	 */
	public BMPacket processPacket(JsonObject json) {
		if (json == null)
			return null;
		if (!json.has(WebsocketsStrings.decryptString("")))
			return null;
		// get the frame type
		int frameType = json.get(WebsocketsStrings.decryptString("")).getAsInt();
		BMPacket response = null;
		JsonObject msg;
		switch (frameType) {
			// VERSION leaves response null, so nothing is returned for it.
			case VERSION :
				msg = json;
				break;
			// INVOKE needs all three fields; Gson's get returns null for a missing member, so a
			// missing one throws NullPointerException here.
			case INVOKE :
				String methodName = json.get(WebsocketsStrings.decryptString("")).getAsString();
				String returnMethodName = json.get(WebsocketsStrings.decryptString("")).getAsString();
				JsonArray invokeParams = json.get(WebsocketsStrings.decryptString("")).getAsJsonArray();
				log.debug(WebsocketsStrings.decryptString("") + returnMethodName);
				response = handleInvoke(methodName, returnMethodName, invokeParams);
				break;
			case PING :
				// Requires registry info stored in the session attributes by an earlier
				// registering invoke.
				PingMessage ping = new PingMessage(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceId(), sessionAttributes.getBMRegistryInfo().getDeviceAddress());
				response = new BMPacket();
				// Ping replies go out on channel 0.
				setPacketHeader(response, 0);
				response.setMessage(ping);
				break;
			case ECHO :

				break;

		}
		return response;
	}

	/**
	 * Device id and name are taken from the session only when the packet has no id yet; channel
	 * and timestamp are always overwritten.
	 */
	private void setPacketHeader(BMPacket outgoingPacket, int channel) {
		if (outgoingPacket.getDeviceId() == null) {
			outgoingPacket.setDeviceId(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceId());
			outgoingPacket.setDeviceName(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceName());
		}
		outgoingPacket.setChannel(channel);
		outgoingPacket.setTimestamp(System.currentTimeMillis());
	}

	/**
	 * Compares methodName with a series of fixed names; each of the first six branches builds and
	 * returns a packet on channel 3, and the last branch calls a scope service directly and
	 * returns null.
	 */
	private BMPacket handleInvoke(String methodName, String returnMethodName, JsonArray params) {
		BMPacket packet = new BMPacket();
		JsonObject registryInfoJson;
		// Registration: device id, user id and type come from a nested object of the first
		// parameter, and the parsed registry info is stored in the session for all later calls;
		// valueOf throws for an unknown type name.
		if (methodName.equals(WebsocketsStrings.decryptString(""))) {
			JsonObject firstParam = params.get(0).getAsJsonObject();
			registryInfoJson = firstParam.get(WebsocketsStrings.decryptString("")).getAsJsonObject();
			String deviceId = registryInfoJson.get(WebsocketsStrings.decryptString("")).getAsString();
			String userId = registryInfoJson.get(WebsocketsStrings.decryptString("")).getAsString();
			BMDeviceType deviceType = BMDeviceType.valueOf(registryInfoJson.get(WebsocketsStrings.decryptString("")).getAsString());
			BMRegistryInfo registryInfo = parseRegistryInfo(firstParam);
			// A failure to set the remote address is printed and registration continues.
			try {
				registryInfo.setRemoteAddress(remoteAddress);
			} catch (Exception e) {
				e.printStackTrace();
			}
			packet.setChannel(3);
			packet.setDeviceId(deviceId);
			packet.setDeviceName(userId);
			packet.setDeviceType(deviceType);
			packet.setPacketType(BMPacketType.DATA);
			packet.setTimestamp(System.currentTimeMillis());
			// set this into the session attributes
			sessionAttributes.setRegistryInfo(registryInfo);
			// make a wrapper invoke
			BMInvoke invoke = new BMInvoke(methodName, new BMParameter[] {new BMParameter(registryInfo)});
			// The return method name lets the receiver answer the caller.
			invoke.setReturnMethodName(returnMethodName);
			packet.setMessage(invoke);
			return packet;
		} else if (methodName.equals(WebsocketsStrings.decryptString(""))) {
			// The defaults apply unless at least two parameters are sent.
			boolean muted = false;
			boolean deaf = true;
			log.debug(WebsocketsStrings.decryptString("") + params.toString());
			if (params.size() > 1) {
				muted = params.get(0).getAsJsonObject().get(WebsocketsStrings.decryptString("")).getAsBoolean();
				deaf = params.get(1).getAsJsonObject().get(WebsocketsStrings.decryptString("")).getAsBoolean();
			}
			BMInvoke invoke = new BMInvoke(methodName, new BMParameter[] {new BMParameter(muted), new BMParameter(deaf)});
			packet.setChannel(3);
			packet.setDeviceId(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceId());
			packet.setDeviceName(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceName());
			packet.setDeviceType(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceType());
			// The device's visible flag is set from the first parameter's value.
			sessionAttributes.getBMRegistryInfo().getDevice().setVisible(muted);
			packet.setMessage(invoke);
			packet.setTimestamp(System.currentTimeMillis());
			return packet;
		} else if (methodName.equals(WebsocketsStrings.decryptString(""))) {
			// active stays false unless at least one parameter is sent.
			boolean active = false;
			if (params.size() > 0) {
				active = params.get(0).getAsJsonObject().get(WebsocketsStrings.decryptString("")).getAsBoolean();
			}
			BMInvoke invoke = new BMInvoke(methodName, new BMParameter[] {new BMParameter(active)});
			invoke.setReturnMethodName(returnMethodName);
			packet.setChannel(3);
			packet.setDeviceId(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceId());
			packet.setDeviceName(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceName());
			packet.setDeviceType(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceType());
			packet.setMessage(invoke);
			packet.setTimestamp(System.currentTimeMillis());
			return packet;
		} else if (methodName.equals(WebsocketsStrings.decryptString(""))) {
			// The session's stored registry info is the only parameter, and no return method name
			// is set.
			BMInvoke invoke = new BMInvoke(methodName, new BMParameter[] {new BMParameter(sessionAttributes.getBMRegistryInfo())});
			packet.setChannel(3);
			packet.setDeviceId(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceId());
			packet.setDeviceName(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceName());
			packet.setDeviceType(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceType());
			packet.setMessage(invoke);
			packet.setTimestamp(System.currentTimeMillis());
			return packet;
		} else if (methodName.equals(WebsocketsStrings.decryptString(""))) {
			// The first parameter is the caller's registry info; the second is a player object
			// whose array's first entry holds the other registry info and whose string field names
			// the method wrapped in onPlayer, which is then nested inside a server invoke.
			BMRegistryInfo myRegistryInfo = parseRegistryInfo(params.get(0).getAsJsonObject());
			JsonObject player = params.get(1).getAsJsonObject();
			BMRegistryInfo theirRegistryInfo = parseRegistryInfo(player.get(WebsocketsStrings.decryptString("")).getAsJsonArray().get(0).getAsJsonObject());
			BMInvoke onPlayer = new BMInvoke(player.get(WebsocketsStrings.decryptString("")).getAsString(), new BMParameter[] {new BMParameter(theirRegistryInfo)});
			BMInvoke onServer = new BMInvoke(WebsocketsStrings.decryptString(""), new BMParameter[] {new BMParameter(myRegistryInfo), new BMParameter(onPlayer)});
			packet.setChannel(3);
			packet.setDeviceId(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceId());
			packet.setDeviceName(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceName());
			packet.setDeviceType(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceType());
			packet.setMessage(onServer);
			packet.setTimestamp(System.currentTimeMillis());
			return packet;
		} else if (methodName.equals(WebsocketsStrings.decryptString(""))) {
			JsonObject firstParam = params.get(0).getAsJsonObject();
			firstParam.get(WebsocketsStrings.decryptString("")).getAsJsonObject();

			// The default app id is used unless a second parameter supplies one.
			String appId = SecondScreen.getDefaultAppId();
			if (params.size() > 1) {
				appId = params.get(1).getAsJsonObject().get(WebsocketsStrings.decryptString("")).getAsString();
			}
			BMRegistryInfo registryInfo = parseRegistryInfo(firstParam);
			try {
				registryInfo.setRemoteAddress(remoteAddress);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sessionAttributes.setRegistryInfo(registryInfo);
			packet.setDeviceType(BMDeviceType.WEBSOCKET);
			packet.setChannel(3);
			packet.setDeviceId(registryInfo.getDevice().getDeviceId());
			packet.setDeviceName(registryInfo.getDevice().getDeviceName());
			packet.setDeviceType(registryInfo.getDevice().getDeviceType());
			packet.setPacketType(BMPacketType.DATA);
			packet.setTimestamp(System.currentTimeMillis());
			BMInvoke onServer = new BMInvoke(WebsocketsStrings.decryptString(""), new BMParameter[] {new BMParameter(registryInfo), new BMParameter(appId)});
			onServer.setReturnMethodName(returnMethodName);
			packet.setMessage(onServer);
			return packet;
		} else {
			// Fallback for any other method name: the call runs against a scope service on the
			// session's connection.
			Object service = null;
			BMInvoke invoke = new BMInvoke();
			// A name such as AxB, where x is the separator, gives handler A and method B, one
			// character after the separator's start; a separator at index 0 or none at all skips
			// this block.
			if (methodName.indexOf(WebsocketsStrings.decryptString("")) > 0) {
				String handler = methodName.substring(0, methodName.indexOf(WebsocketsStrings.decryptString("")));
				String newMethod = methodName.substring(methodName.indexOf(WebsocketsStrings.decryptString("")) + 1);
				log.debug(WebsocketsStrings.decryptString("") + handler + WebsocketsStrings.decryptString("") + newMethod);
				// This loop only logs the scope's service handler names.
				Iterator<String> iter = sessionAttributes.getConnection().getScope().getServiceHandlerNames().iterator();
				log.debug(WebsocketsStrings.decryptString("") + sessionAttributes.getConnection().getScope().getName());
				while (iter.hasNext()) {
					log.debug(WebsocketsStrings.decryptString("") + iter.next());
				}
				// The named service handler is tried first, then the scope's own handler.
				service = sessionAttributes.getConnection().getScope().getServiceHandler(handler);

				// if serviceHandler could not be found use the scope event handler
				if (service == null) {
					service = sessionAttributes.getConnection().getScope().getHandler();
				}
				invoke.setReturnMethodName(returnMethodName);
				invoke.setMethodName(newMethod);
			}
			// Without a separator the target is the scope handler and no method name is set on the
			// invoke here.
			if (service == null) {
				service = sessionAttributes.getConnection().getScope().getHandler();
			}

			invoke.setTarget(service);
			invoke.invoke();

			// returned invoke
			if (invoke.getReturnableInvoke() != null) {
				// A returnable invoke has its parameters turned into JSON and is written straight
				// to the session, bypassing the decoder output.
				JsonArray newParams = new JsonArray();
				BMParameter[] invokeParams = invoke.getReturnableInvoke().getParams();
				for (BMParameter param : invokeParams) {
					newParams.add(WebsocketsMinaConnection.writeValue(param.getValue(), true));
				}
				JsonObject newInvoke = WebsocketsMinaConnection.writeInvoke(invoke.getReturnableInvoke().getMethodName(), invoke.getReturnableInvoke().getReturnMethodName(), newParams);
				sessionAttributes.getConnection().writeToSession(newInvoke);
			}
		}
		// Only the fallback branch reaches here, so direct calls never pass a packet to the next
		// decoder.
		return null;
	}

	/**
	 * Player counts and slot id are read with getAsShort, which throws on non-numeric values; the
	 * app id loses one leading character when it starts with the given prefix.
	 */
	private BMRegistryInfo parseRegistryInfo(JsonObject jsonObject) {
		BMRegistryInfo info = new BMRegistryInfo();
		String appId = jsonObject.get(WebsocketsStrings.decryptString("")).getAsString();
		if (appId.startsWith(WebsocketsStrings.decryptString(""))) {
			appId = appId.substring(1);
		}
		info.setAppId(appId);
		info.setCurrentPlayers(jsonObject.get(WebsocketsStrings.decryptString("")).getAsShort());
		info.setDevice(parseDevice(jsonObject.get(WebsocketsStrings.decryptString("")).getAsJsonObject()));
		info.setDeviceAddress(parseAddress(jsonObject.get(WebsocketsStrings.decryptString("")).getAsJsonObject()));
		info.setMaxPlayers(jsonObject.get(WebsocketsStrings.decryptString("")).getAsShort());
		info.setSlotId(jsonObject.get(WebsocketsStrings.decryptString("")).getAsShort());
		// The device and the registry info then share the same BMAddress object.
		info.getDevice().setAddress(info.getDeviceAddress());
		return info;
	}

	/**
	 * Reads the address text and two port numbers from fixed fields.
	 */
	private BMAddress parseAddress(JsonObject jsonObject) {
		BMAddress address = new BMAddress();
		address.setAddress(jsonObject.get(WebsocketsStrings.decryptString("")).getAsString());
		address.setReliablePort(jsonObject.get(WebsocketsStrings.decryptString("")).getAsInt());
		address.setUnreliablePort(jsonObject.get(WebsocketsStrings.decryptString("")).getAsInt());
		return address;
	}

	/**
	 * valueOf throws IllegalArgumentException for a type name with no matching BMDeviceType
	 * constant.
	 */
	private BMDevice parseDevice(JsonObject jsonObject) {
		String id = jsonObject.get(WebsocketsStrings.decryptString("")).getAsString();
		String name = jsonObject.get(WebsocketsStrings.decryptString("")).getAsString();
		BMDeviceType type = BMDeviceType.valueOf(jsonObject.get(WebsocketsStrings.decryptString("")).getAsString());
		return AbstractDevice.build(id, name, type);
	}

	/**
	 * Only opcodes 1 and 2 are decoded; masked bytes are XORed in place with key byte i % 4, so
	 * payload byte 5 uses key byte 1, and the text uses the platform default charset.
	 */
	private String unmaskPayload(FrameHeader header, byte[] payloadBuffer) {
		// only text and binary frames are supported
		if (header.opCode == 1 || header.opCode == 2) {
			if (header.isMasked) {
				for (int i = 0; i < payloadBuffer.length; i++) {
					int j = i % 4;
					payloadBuffer[i] ^= header.maskingVal[j];
				}
			}
			log.debug(new String(payloadBuffer) + WebsocketsStrings.decryptString(""));
			return new String(payloadBuffer);
		}
		return null;
	}

	/**
	 * Sets the FIN bit with the given opcode and writes no mask; for example a 300-byte payload
	 * gets marker 126, bytes 0x01 0x2C, and a 304-byte frame.
	 */
	public static byte[] encodeFrame(int opCode, byte[] payload) {
		byte[] frame = null;
		byte firstByte = (byte) (0x80 | opCode);
		if (payload.length < 126) {
			int len = 0x00;
			len = len | payload.length;
			frame = new byte[2 + payload.length];
			frame[0] = firstByte;
			frame[1] = (byte) len;
			System.arraycopy(payload, 0, frame, 2, payload.length);
		} else if (payload.length <= 65535) {
			int len = 0x7e;
			frame = new byte[4 + payload.length];
			frame[0] = firstByte;
			frame[1] = (byte) len;
			frame[2] = (byte) ((payload.length >> 8) & 0xFF);
			frame[3] = (byte) (payload.length & 0xFF);
			System.arraycopy(payload, 0, frame, 4, payload.length);
		} else {
			// Larger lengths use the eight-byte field; an int length never needs its upper four
			// bytes.
			int len = 0x7f;
			frame = new byte[10 + payload.length];
			frame[0] = firstByte;
			frame[1] = (byte) len;
			// the highest 4 bytes of the 8 byte length are always zero
			frame[2] = 0;
			frame[3] = 0;
			frame[4] = 0;
			frame[5] = 0;
			// the int length is written into the lowest 4 bytes
			frame[6] = (byte) ((payload.length >> 24) & 0xFF);
			frame[7] = (byte) ((payload.length >> 16) & 0xFF);
			frame[8] = (byte) ((payload.length >> 8) & 0xFF);
			frame[9] = (byte) (payload.length & 0xFF);
			System.arraycopy(payload, 0, frame, 10, payload.length);
		}
		return frame;
	}

	/**
	 * Reading starts at offset 2, after the two base bytes, and the masking key is read only after
	 * the extended length, so it starts at offset 2, 4 or 10.
	 */
	private void readExtendedLength(FrameHeader fh, byte[] data) {
		int i = 2; // first 2 bytes are the header
		if (fh.payloadLen == 126) {
			// 2 bytes (unsigned short)
			fh.payloadLen = ((data[i++] & 0xFF) << 8 | (data[i++] & 0xFF));
		} else if (fh.payloadLen == 127) {
			// 8 byte value
			fh.payloadLen = ((data[i++] & 0xFF) << 56 | (data[i++] & 0xFF) << 48 | (data[i++] & 0xFF) << 40 | (data[i++] & 0xFF) << 32 | (data[i++] & 0xFF) << 24 | (data[i++] & 0xFF) << 16 | (data[i++] & 0xFF) << 8 | (data[i++] & 0xFF));
		}
		if (fh.isMasked) {
			fh.maskingVal[0] = (byte) (data[i++] & 0xFF);
			fh.maskingVal[1] = (byte) (data[i++] & 0xFF);
			fh.maskingVal[2] = (byte) (data[i++] & 0xFF);
			fh.maskingVal[3] = (byte) (data[i++] & 0xFF);
		}
	}

	/**
	 * Rewinds to the buffer start and reads the request line, taking its second space-split part
	 * as the path when there are at least three parts.
	 */
	private boolean decodeHandshake(IoSession session, IoBuffer in, ProtocolDecoderOutput output) {
		in.rewind();
		String url = null;
		// Becomes 0 when either of two header names is seen, compared in lower case, choosing the
		// older handshake type.
		int version = 1; //default to new handshake
		Map<String, String> headers = new HashMap<>();
		Scanner scanner = null;
		try {
			// the scanner reads ahead, so it reads a duplicate: an incomplete request stays in the buffer
			scanner = new Scanner(in.duplicate().asInputStream());
			String line = scanner.nextLine();
			if (line != null && line.length() > 0) {
				String[] lineParts = line.split(WebsocketsStrings.decryptString(""));
				if (lineParts.length > 2) {
					url = lineParts[1];
					log.debug(WebsocketsStrings.decryptString("") + url);
				}
			}
			// One leading character of the path is dropped when it starts with the given prefix.
			if (url != null && url.startsWith(WebsocketsStrings.decryptString(""))) {
				url = url.substring(1);
			}
		} catch (NoSuchElementException nsee) {
			// nextLine throws when no full line is buffered; returning false after the rewind
			// means the whole request is read again from the start next time.
			scanner.close();
			return false;
		}
		try {
			while (true) {
				String header = scanner.nextLine();
				if (header == null) {
					scanner.close();
					return false;
				} else if (header.isEmpty()) {
					// The blank line after the headers ends the request.
					break;
				} else {
					// split the header line into two parts
					String[] hpair = header.split(WebsocketsStrings.decryptString(""), 2);
					// Lines without the separator are skipped; the limit of 2 keeps later
					// separators in the value, keys keep their case, and a repeated name
					// overwrites the earlier value.
					if (hpair.length == 2) {
						if (hpair[0].toLowerCase().equals(WebsocketsStrings.decryptString("")) || hpair[0].toLowerCase().equals(WebsocketsStrings.decryptString(""))) {
							version = 0;
						}
						headers.put(hpair[0].trim(), hpair[1].trim());
					}
				}
			}
			// an empty line ends the headers, so write out the handshake
			if (version == 0) {
				// The header map and path go to the handshake object matching the detected
				// version.
				output.write(new WebSocketProtocolHandshake(headers, url));
			} else {
				output.write(new WebsocketProtocolHandshake6455(headers, url));
			}
		} catch (NoSuchElementException nsee) {
			scanner.close();
			return false;
		}
		scanner.close();
		in.position(in.limit()); // the read is taken whole, as the scanner took it
		return true;
	}

	/**
	 * Only the first two bytes are used; for example 0x81 0x85 gives a final, masked text frame
	 * (opcode 1) with base length 5.
	 */
	private FrameHeader parseFrameHeader(byte[] data) {
		FrameHeader fh = new FrameHeader();
		// work the bytes into numbers
		int i = 0;
		// FIN, RSV-1, RSV-2, RSV-3, and Opcode part generally fit in 1 byte
		byte tmpByte = (byte) (data[i++] & 0xFF);
		// get the isFinal flag
		fh.isFinal = (tmpByte >> 7 & 1) == 1;
		// get the opcode
		fh.opCode = tmpByte & OPCODE_MASK;
		// isMasked flag and payload length part fit in 1 byte
		tmpByte = (byte) (data[i++] & 0xFF);
		// get the mask flag
		fh.isMasked = (tmpByte & MASK_BIT) != 0;
		// get the payload length
		fh.payloadLen = tmpByte & PAYLOAD_LEN_MASK;
		return fh;
	}

}

/*
 * Sends second-screen packets to a device over a MINA session while taking part in RTMP as a
 * connection. Each outgoing path (invoke, sendPing, sendMessage) looks up this connection's
 * session attributes and builds a BMPacket. The packet is stamped with the next sequence number,
 * the registered device's id, name and type, and the current time. It is serialized through
 * BMStream, copied into an IoBuffer and written to the session held in those attributes. The
 * constructor starts a daemon keep-alive thread. setIoSession must run before the address and
 * session getters are used.
 */
package com.veldano.server.secondscreen.net;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.BMPacketType;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.io.object.PingMessage;
import com.veldano.server.secondscreen.session.ISecondScreenCapableConnection;
import com.veldano.server.secondscreen.session.ISecondScreenSessionAttributeStore;
import com.veldano.server.secondscreen.session.SecondScreenSessionAttributes;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.messaging.IMessage;
import org.red5.server.messaging.IMessageComponent;
import org.red5.server.messaging.IPipe;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.messaging.IPushableConsumer;
import org.red5.server.messaging.OOBControlMessage;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.message.Packet;
import org.slf4j.Logger;

public class MultiscreenMinaConnection extends RTMPConnection implements
		ISecondScreenCapableConnection, IPipeConnectionListener,
		IPushableConsumer {

	protected static Logger log = Red5LoggerFactory
			.getLogger(MultiscreenMinaConnection.class);

	private IoSession ioSession;
	
	/**
	 * Cleared by shutdown; nothing else in this class changes it.
	 */
	boolean running = true;	
	
	/**
	 * The first two branches match fixed method names and take only args[0], cast to
	 * BMRegistryInfo, which they send as the sole parameter of a fixed invoke name.
	 */
	@Override
	public void invoke(String method, Object[] args) {
		// Precondition: registry info must already be stored for this connection, because every
		// branch reads its device fields without a null check.
		SecondScreenSessionAttributes sessionAttributes = SecondScreenSessionAttributes.getSessionAttributes(this);
		BMRegistryInfo bmRegistryInfo = sessionAttributes.getBMRegistryInfo();
		log.debug(NetStrings.decode(""), method, args);
		if (method.equals(NetStrings.decode(""))) {
			BMRegistryInfo info = (BMRegistryInfo) args[0];
			BMInvoke invoke = new BMInvoke(NetStrings.decode(""));
			invoke.addParameter(new BMParameter(info));
			BMPacket packet = new BMPacket();
			packet.setPacketType(BMPacketType.DATA);
			// Data packets from each path in this class use channel 3; sendPing sets no channel.
			packet.setChannel(3);

			// The sequence counter lives in the session attributes, so invoke, sendMessage and
			// sendPing share one numbering per connection.
			packet.setSequence(sessionAttributes.getNextSequenceNumber());
			packet.setMessage(invoke);
			packet.setDeviceId(bmRegistryInfo.getDevice().getDeviceId());
			packet.setDeviceName(bmRegistryInfo.getDevice().getDeviceName());
			packet.setDeviceType(bmRegistryInfo.getDevice().getDeviceType());
			packet.setTimestamp(System.currentTimeMillis());
			// pack and send packet
			BMStream serializer = new BMStream();
			serializer.writeObject(packet);
			serializer.close();
			// Copies bb.limit() bytes from the buffer's current position, so close must leave it
			// at position 0; otherwise get throws BufferUnderflowException. For a 40-byte packet,
			// 40 bytes are copied, and flip then leaves limit 40, position 0.
			ByteBuffer bb = serializer.getBuffer();
			byte[] bytes = new byte[bb.limit()];
			bb.get(bytes);
			bb.flip();
			// Wrapping a separate array keeps the queued bytes independent of the serializer,
			// which is disposed as soon as the write call returns.
			IoBuffer bufReply = IoBuffer.wrap(bytes);
			// Writes to the session held in the attributes, not to the ioSession field.
			sessionAttributes.getSession().write(bufReply);
			serializer.dispose();
		} else if (method.equals(NetStrings.decode(""))) {
			BMRegistryInfo info = (BMRegistryInfo) args[0];
			BMInvoke invoke = new BMInvoke(NetStrings.decode(""));
			invoke.addParameter(new BMParameter(info));
			BMPacket packet = new BMPacket();
			packet.setPacketType(BMPacketType.DATA);
			packet.setChannel(3);

			packet.setSequence(sessionAttributes.getNextSequenceNumber());
			packet.setMessage(invoke);
			packet.setDeviceId(bmRegistryInfo.getDevice().getDeviceId());
			packet.setDeviceName(bmRegistryInfo.getDevice().getDeviceName());
			packet.setDeviceType(bmRegistryInfo.getDevice().getDeviceType());
			packet.setTimestamp(System.currentTimeMillis());
			// pack and send packet
			BMStream serializer = new BMStream();
			serializer.writeObject(packet);
			serializer.close();
			ByteBuffer bb = serializer.getBuffer();
			byte[] bytes = new byte[bb.limit()];
			bb.get(bytes);
			bb.flip();
			IoBuffer bufReply = IoBuffer.wrap(bytes);
			sessionAttributes.getSession().write(bufReply);
			serializer.dispose();
		} else {
			// Fallback: the caller's method name becomes the invoke name and each argument becomes
			// one parameter, in order; an empty args array sends a call with no parameters.
			BMInvoke invoke = new BMInvoke(method);
			for (int i = 0; i < args.length; i++) {
				invoke.addParameter(new BMParameter(args[i]));
			}
			BMPacket packet = new BMPacket();
			packet.setPacketType(BMPacketType.DATA);
			packet.setChannel(3);

			packet.setSequence(sessionAttributes.getNextSequenceNumber());
			packet.setMessage(invoke);

			packet.setDeviceId(bmRegistryInfo.getDevice().getDeviceId());
			packet.setDeviceName(bmRegistryInfo.getDevice().getDeviceName());
			packet.setDeviceType(bmRegistryInfo.getDevice().getDeviceType());
			packet.setTimestamp(System.currentTimeMillis());
			// pack and send packet
			BMStream serializer = new BMStream();
			serializer.writeObject(packet);
			serializer.close();
			ByteBuffer bb = serializer.getBuffer();
			byte[] bytes = new byte[bb.limit()];
			bb.get(bytes);
			bb.flip();
			IoBuffer bufReply = IoBuffer.wrap(bytes);
			sessionAttributes.getSession().write(bufReply);
			serializer.dispose();
		}
	}

	/**
	 * Sends a ping packet to the registered device, if any.
	 */
	public void sendPing() {
		SecondScreenSessionAttributes sessionAttributes = SecondScreenSessionAttributes
				.getSessionAttributes(this);
		BMRegistryInfo bmRegistryInfo = sessionAttributes
				.getBMRegistryInfo();
		// Unlike invoke and sendMessage, this returns quietly when no device is registered, so
		// onInactive can call it at any time.
		if(bmRegistryInfo == null) {
			return;
		}
		PingMessage ping = new PingMessage(sessionAttributes.getBMRegistryInfo()
				.getDevice().getDeviceId(), sessionAttributes.getBMRegistryInfo()
				.getDeviceAddress());
		BMPacket packet = new BMPacket();
		// PING packets carry a PingMessage built from the device id and address instead of an
		// invoke.
		packet.setPacketType(BMPacketType.PING);

		packet.setSequence(sessionAttributes.getNextSequenceNumber());
		packet.setMessage(ping);
		packet.setDeviceId(bmRegistryInfo.getDevice().getDeviceId());
		packet.setDeviceName(bmRegistryInfo.getDevice().getDeviceName());
		packet.setDeviceType(bmRegistryInfo.getDevice().getDeviceType());
		packet.setTimestamp(System.currentTimeMillis());
		// pack and send packet
		BMStream serializer = new BMStream();
		serializer.writeObject(packet);
		serializer.close();
		ByteBuffer bb = serializer.getBuffer();
		byte[] bytes = new byte[bb.limit()];
		bb.get(bytes);
		bb.flip();
		IoBuffer bufReply = IoBuffer.wrap(bytes);
		sessionAttributes.getSession().write(bufReply);
		serializer.dispose();
	}

	/**
	 * Wraps the given message in a data packet and sends it to the device.
	 */
	@Override
	public void sendMessage(BMExternalisable message) {
		
		// Uses the same packet framing as invoke's fallback branch, but with a message the caller
		// built; registry info must be present here too.
		SecondScreenSessionAttributes sessionAttributes = SecondScreenSessionAttributes
				.getSessionAttributes(this);
		BMRegistryInfo bmRegistryInfo = sessionAttributes
				.getBMRegistryInfo();
		BMPacket packet = new BMPacket();
		packet.setPacketType(BMPacketType.DATA);
		packet.setChannel(3);

		packet.setSequence(sessionAttributes.getNextSequenceNumber());
		packet.setMessage(message);

		packet.setDeviceId(bmRegistryInfo.getDevice().getDeviceId());
		packet.setDeviceName(bmRegistryInfo.getDevice().getDeviceName());
		packet.setDeviceType(bmRegistryInfo.getDevice().getDeviceType());
		packet.setTimestamp(System.currentTimeMillis());
		// pack and send packet
		BMStream serializer = new BMStream();
		serializer.writeObject(packet);
		serializer.close();
		ByteBuffer bb = serializer.getBuffer();
		byte[] bytes = new byte[bb.limit()];
		bb.get(bytes);
		bb.flip();
		IoBuffer bufReply = IoBuffer.wrap(bytes);
		sessionAttributes.getSession().write(bufReply);
		serializer.dispose();
	}

	/**
	 * Starts one daemon keep-alive thread per connection, so it never stops the JVM from exiting;
	 * the task receives this connection before the constructor returns.
	 */
	public MultiscreenMinaConnection() {
		super(null);
		Thread t = new Thread(new KeepAliveTask(this));
		t.setDaemon(true);
		t.start();
	}

	public void onOOBControlMessage(IMessageComponent source, IPipe pipe,
			OOBControlMessage oobCtrlMsg) {

	}

	public void onPipeConnectionEvent(PipeConnectionEvent event) {

	}

	public void pushMessage(IPipe pipe, IMessage message) throws IOException {

	}

	/**
	 * Pings the device when the connection goes inactive; sendPing does nothing until a device is
	 * registered.
	 */
	protected void onInactive() {
		sendPing();
	}

	public void shutdown() {
		running = false;		
	}

	/**
	 * Both RTMP write paths are overridden to do nothing, so output leaves only through the BM
	 * packet methods above.
	 */
	@Override
	public void write(Packet out) {
	}

	@Override
	public void writeRaw(IoBuffer out) {
	}

	/**
	 * @param session
	 *            the session to set
	 */
	public void setIoSession(IoSession session) {
		// Set this before getRemoteAddress, getRemoteSocketAddress, getSession or
		// getSessionAttributes are called, since they all read this field.
		this.ioSession = session;
	}

	public ISecondScreenSessionAttributeStore getSessionAttributes() {
		// Looks the attributes up by the MINA session, whereas getSecondScreenSessionAttributes
		// and the send methods look them up by this connection.
		return SecondScreenSessionAttributes.getSessionAttributes(ioSession);
	}

	@Override
	public ISecondScreenSessionAttributeStore getSecondScreenSessionAttributes() {
		return SecondScreenSessionAttributes.getSessionAttributes(this);
	}

	@Override
	public String getRemoteAddress() {
		// Turns the socket address text into a host string. It drops the first character when the
		// text starts with a fixed prefix and keeps the part before a fixed separator. It returns
		// a fixed replacement when NetworkUtil reports the result as private.
		String result = ioSession.getRemoteAddress().toString();
		if (result.startsWith(MultiScreenStrings.decodeString(""))) {
			result = result.substring(1);
		}
		result = result.split(MultiScreenStrings.decodeString(""))[0];
		if (NetworkUtil.isPrivate(result)) {
			result = MultiScreenStrings.decodeString("");
		}
		return result;
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return ioSession.getRemoteAddress();
	}

	@Override
	public IoSession getSession() {
		return ioSession;
	}

	@Override
	public void checkConnection() {
	}

}

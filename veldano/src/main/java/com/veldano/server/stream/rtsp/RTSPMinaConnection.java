/*
 * Bridges an RTSP client session carried over a MINA IoSession into Red5's RTMP connection model,
 * in both directions. Published media arrives through notifyEvent, passes through the MuxMaster,
 * and reaches the broadcast stream in dispatchMuxedEvent, which can rework timestamps. Outgoing
 * Red5 packets go through write(Packet), where per-track RTP codecs packetize them into audio and
 * video PacketBatch queues. flushAudio and flushVideo drain those queues and pause or resume each
 * medium by latency, telling the client with status packets. Pre-packetized side-stream groups
 * skip the codecs and are framed directly in consumeSideStream. Invokes, shared-object updates and
 * status codes travel as RTP packets on interleaved channel 4, and close() tears down the session,
 * the tasks and the thread pool.
 */
package com.veldano.server.stream.rtsp;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.so.JSONConverter;
import com.veldano.server.so.SharedObjectMessageWrapper;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.parser.AVCFileParser;
import com.veldano.server.stream.rtcp.RTCPPacket;
import com.veldano.server.stream.rtp.DataPacket;
import com.veldano.server.stream.rtp.RTPHeader;
import com.veldano.server.stream.rtp.RTPPacket;
import com.veldano.server.stream.rtp.handlers.RTPCodecFactory;
import com.veldano.server.stream.rtp.handlers.RTPHandler;
import com.veldano.server.stream.rtp.handlers.codec.AAC;
import com.veldano.server.stream.rtp.handlers.codec.H264;
import com.veldano.server.stream.rtp.handlers.codec.IFormatChangeHandler;
import com.veldano.server.stream.rtsp.handlers.MuxMaster;
import com.veldano.server.stream.rtsp.header.TCPTransportHeader;
import com.veldano.server.stream.sdp.MediaAnnouncement;
import com.veldano.server.stream.sdp.MediaFormat;
import com.veldano.server.stream.sdp.MediaParameters;
import com.veldano.server.stream.sdp.SDPTrack;
import com.veldano.server.stream.sdp.SessionDescription;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.iharder.Base64;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.red5.codec.AVCVideo;
import org.red5.codec.StreamCodecInfo;
import org.red5.server.api.IClient;
import org.red5.server.api.Red5;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.service.IPendingServiceCallback;
import org.red5.server.api.service.IServiceCall;
import org.red5.server.api.service.IServiceCapableConnection;
import org.red5.server.api.stream.IClientBroadcastStream;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.messaging.IMessage;
import org.red5.server.messaging.IMessageComponent;
import org.red5.server.messaging.IPipe;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.messaging.IPushableConsumer;
import org.red5.server.messaging.OOBControlMessage;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.net.rtmp.IRTMPHandler;
import org.red5.server.net.rtmp.RTMPConnManager;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.codec.RTMP;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Invoke;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.event.VideoData.FrameType;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.net.rtmp.status.Status;
import org.red5.server.so.ISharedObjectEvent;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.stream.IStreamData;
import org.red5.server.stream.message.RTMPMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides being an RTMPConnection, this class is a pipe consumer (pushMessage), a pipe listener
 * (onPipeConnectionEvent), a side-stream subscriber (the consumeSideStream overloads) and a
 * format-change handler (resetVid) for H264 codecs.
 */
public class RTSPMinaConnection extends RTMPConnection implements IRTSPConnection, IFormatChangeHandler, RTSPSideStreamSubscriber, IServiceCapableConnection, IStreamCapableConnection,
		IPipeConnectionListener, IPushableConsumer {
	/**
	 * Logger
	 */
	protected static Logger log = LoggerFactory.getLogger(RTSPMinaConnection.class);

	private static final String logPrefix = RTSPAnnouncementStrings.decrypt("");
	/**
	 * Each new instance takes the current value as its connectionId and then increments it, so the
	 * ids run 0, 1, 2 and so on in construction order.
	 */
	private static int connectionCount = 0;
	
	/**
	 * Throttles the periodic queue-size log in consumeSideStream to at most one line per 60 000 ms
	 * for each connection.
	 */
	private long lastLogTime = System.currentTimeMillis();
	/**
	 * consumeSideStream only logs write-queue sizes when this id is a multiple of 250, for example
	 * ids 0, 250 and 500, which samples a few connections instead of all of them.
	 */
	private int connectionId = connectionCount++;


	/**
	 * IoSession
	 */
	IoSession session;

	/**
	 * Are we waiting for video to resume
	 */
	boolean videoPaused;
	
	/**
	 * Are we waiting for audio to resume
	 */
	boolean audioPaused;

	/**
	 * Maximum video latency in ms before video is paused; zero or less disables the check.
	 */
	private int maxPendingMessages = 2000;

	/**
	 * Maximum audio latency in ms before audio is paused; zero or less disables the check.
	 */
	private int dropVideoDuration = 4000;

	/**
	 * Sources for this connection.
	 */
	private Map<IPipe, String> pipeSources = new HashMap<IPipe, String>();

	/**
	 * Incoming stream.
	 */
	private IClientBroadcastStream broadcastStream;

	/**
	 * Time of the last read
	 */
	private long lastReadTime = System.currentTimeMillis();

	/**
	 * Time of the last write
	 */
	private long lastWriteTime = System.currentTimeMillis();


	
	/**
	 * Process incoming messages?
	 */
	AtomicBoolean running = new AtomicBoolean(true);
	
	/**
	 * Incoming packets waiting for transformation
	 */
	LinkedBlockingQueue<Packet> packetQueue = new LinkedBlockingQueue<Packet>();

	/**
	 * Unbounded, so offer always succeeds. It holds audio batches and also notify/invoke batches,
	 * so those stay in order with the audio.
	 */
	private LinkedBlockingQueue<PacketBatch> audioQueue =  
		new LinkedBlockingQueue<PacketBatch>();
	
	/**
	 * Bounded to 20*1024 = 20480 batches. When it is full, offer returns false and the new batch
	 * is logged and lost.
	 */
	private LinkedBlockingQueue<PacketBatch> videoQueue = 
		new LinkedBlockingQueue<PacketBatch>(20*1024);
	
	/**
	 * Video sequence # (with a starting # of 0)
	 */
	private int videoSeq = 0;
	/**
	 * Audio sequence #
	 */
	private int audioSeq = 0;
	
	/**
	 * Saved shared object wrappers
	 */
	List<SharedObjectMessageWrapper> sharedObjectWrappers = new CopyOnWriteArrayList<SharedObjectMessageWrapper>();

	/**
	 * Timestamp of last audio packet received 
	 */
	private long lastAudioTimestamp = 0;
	/**
	 * Timestamp of last video packet received
	 */
	private long lastVideoTimestamp = 0;

	/**
	 * Timestamp of the last dispatched event
	 */
	private long lastEventTimestamp = 0;


	/**
	 * First timestamp 
	 */
	private long baseTimestamp = Long.MIN_VALUE;

	/**
	 * Muxer for incoming events
	 */
	MuxMaster muxAgent;
	
	/**
	 * Makes sure notifyEvent submits ReceiveTask only once. close() flips it back to false when it
	 * cancels the task.
	 */
	AtomicBoolean transformStarted = new AtomicBoolean();
	
	private Future<?> transformFuture;
	
	/**
	 * Runs received-message tasks, the receive task, the transform task and playback tasks. After
	 * close() calls shutdownNow, new submissions are rejected, and handleMessageReceived responds
	 * to that by closing again.
	 */
	ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Handles the outgoing stream
	 */
	public Future<?> streamTransformHandler;

	/**
	 * Built lazily by initStreamInfo on the first side-stream group. It carries the channel ids,
	 * payload types, SSRCs and running sequence counters used to frame side-stream packets.
	 */
	private StreamInfo streamInfo;
	
	/**
	 * Zero means no play time is known yet. While it stays at zero or below, consumeSideStream
	 * skips every latency pause and resume check.
	 */
	long networkPlayTime = 0;

	/**
	 * Last side stream time 
	 */
	long lastSideStreamTime;

	
	/**
	 * Packet transform thread 
	 */
	public Runnable packetTransformThread = new TransformTask(this);



	/**
	 * Empty constructor
	 */
	public RTSPMinaConnection() {
		//the socketaddress is not available at construct time
		super(null);
		log.debug(RTSPMinaConnectionStrings.decrypt(""));
		// set that we are always 'connected'
		state.setState(RTMP.STATE_CONNECTED);
	}


	//hands every event to the muxer, starting the receive task on first use
	@Override
	public void notifyEvent(IEvent event) {
		// The null check avoids a compare-and-set once the task exists. The compare-and-set lets
		// exactly one of two racing threads submit ReceiveTask. Once close() has reset both
		// fields, a later event would start a new task.
		if (transformFuture == null && transformStarted.compareAndSet(false, true)) {
			transformFuture = executor.submit(new ReceiveTask(this));
		}
		// muxAgent must first be created by initiateMuxAgent, or this call fails with a
		// NullPointerException.
		muxAgent.addPacket(event);
	}





	/**
	 * Make sure broadcast stream has audio information
	 */
	public void restoreAudio() {
		// Requires setStream to have been called. If the stream reports no audio, or no audio
		// codec, this fills in an AAC codec and marks audio present. A null codec info is left
		// untouched.
		StreamCodecInfo info = (StreamCodecInfo) broadcastStream.getCodecInfo();
		if (info != null && (!info.hasAudio() || (info.getAudioCodec() == null))) {
			info.setAudioCodec(new org.red5.codec.AACAudio());
			info.setHasAudio(true);
		}
	}

	/**
	 * Make sure broadcast stream has video information
	 */
	public void restoreVideo() {
		// Works like restoreAudio but for video, filling in an AVC codec when the video flag or
		// the video codec is missing.
		StreamCodecInfo info = (StreamCodecInfo) broadcastStream.getCodecInfo();
		if (info != null && (!info.hasVideo() || (info.getVideoCodec() == null))) {
			info.setVideoCodec(new AVCVideo());
			info.setHasVideo(true);
		}
	}

	/**
	 * Delivers one event from the muxer to the stream with id 1, with LAVF timestamp rework.
	 * Example with audio present: audio at 5000 sets the clock and base to 5000 and goes out as 0.
	 * Video stamped 5040 then takes the clock (5000) and goes out as 0. Audio at 5023 moves the
	 * clock and goes out as 23.
	 */
	void dispatchMuxedEvent(IEvent event) {
		// This local shadows the broadcastStream field. Events go to the stream looked up by id 1
		// on this connection, not to the one given to setStream.
		ClientBroadcastStream broadcastStream = (ClientBroadcastStream) getStreamById(1);
	
		try {
			try {
				// Events that are not IRTMPEvent are logged and dropped here, and never reach the
				// broadcast stream.
				IRTMPEvent rtmpEvent = (IRTMPEvent) event;
				long timestamp = rtmpEvent.getTimestamp();
				
				ClientSessionAttributes attributes = ClientSessionAttributes.get(this);
				if (attributes.isLAVF()) {
					
					// With audio present, video takes the audio clock
					if(attributes.hasAudio() && rtmpEvent instanceof VideoData) {
						// With audio present, video is restamped onto the current audio clock, so
						// a video frame can never get ahead of the audio. The long clock is
						// narrowed to int.
						rtmpEvent.setTimestamp((int) lastEventTimestamp);
					}
					
					//only audio, or video without audio, advances the clock
					if (rtmpEvent instanceof AudioData || (!attributes.hasAudio() && rtmpEvent instanceof VideoData)) {
						log.trace(RTSPStrings.c(""), timestamp-lastEventTimestamp);
						// Guards against an out-of-order audio timestamp pulling the clock
						// backwards. An older event simply reuses the current clock value.
						if (lastEventTimestamp < timestamp) {
							lastEventTimestamp = timestamp;
						}
					} 
					// Runs only once per connection. If the first event is video while audio is
					// present, the base is the clock's starting value, 0.
					if (baseTimestamp == Long.MIN_VALUE) {
						baseTimestamp = lastEventTimestamp;
					}
					// Every LAVF event leaves here relative to the base, so the first dispatched
					// event carries 0.
					rtmpEvent.setTimestamp((int)(lastEventTimestamp - baseTimestamp));
				} else {
					// Non-LAVF publishers keep their own timestamps. The clock only records the
					// last one seen.
					lastEventTimestamp = timestamp;
				}

				// With no stream registered under id 1, the event is dropped without a log.
				if (broadcastStream != null) {
					//add the event to the broadcast stream
					broadcastStream.dispatchEvent(event);
				}								
			} catch (ClassCastException e) {
				log.error(RTSPStrings.c(""), e);
				return;
			}
			event.getType();
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Runs on the IO thread. It refreshes the read time used by isReaderIdle, binds this
	 * connection to the thread, and hands the message to a pool task so the calling thread returns
	 * quickly.
	 */
	public void handleMessageReceived(RTSPMarker message) {
		log.trace(RTSPAnnouncementStrings.decrypt(""), sessionId);
		lastReadTime = System.currentTimeMillis();
		
		Red5.setConnectionLocal(this);
		if (executor != null) {
			try {
				// The task gets this connection's session id, handler and the connection itself,
				// so it can process the message off the IO thread.
				executor.execute(new R5ProReceivedMessageTask(this.sessionId, message, this.handler, this));
			}
			catch (Exception e) {
				//bin this connection
				onInactive();
				
				// If the pool rejects the task, for example after close() shut it down, the
				// connection is closed and its state and encoder/decoder lock permits are logged.
				log.error(RTSPAnnouncementStrings.decrypt(""), getSessionId(), e);
				log.error(RTSPAnnouncementStrings.decrypt(""), getSessionId(), RTMP.states[getStateCode()]);
				log.error(RTSPAnnouncementStrings.decrypt(""), decoderLock.availablePermits(), encoderLock.availablePermits());
				if (state.getState() == RTMP.STATE_CONNECTED) {
				}
			}
		} else {
			// Reached only when no executor exists. The message is then dropped and only a warning
			// is logged.
			log.warn(RTSPAnnouncementStrings.decrypt(""), getSessionId(), RTMP.states[getStateCode()]);
		}
	}
	
	/**
	 * Writes RTSPMessage to client 
	 * 
	 * @param message
	 */
	public void write(RTSPMessage message, boolean flush) {
		// The write time is updated even when the session is no longer connected and the message
		// is dropped.
		lastWriteTime = System.currentTimeMillis();
		if (session.isConnected()) {
			if(flush){
				try{
					// A flushing write blocks the caller for at most 1000 ms waiting for
					// completion. Interruption is logged and not rethrown.
					session.write(message).await(1000, TimeUnit.MILLISECONDS);
				}catch(InterruptedException ex){
					log.warn("", ex);
				}
			}else{
				session.write(message);
			}
		} 
	}

	/**
	 * Writes an already encoded buffer straight to the session. It is dropped when disconnected,
	 * but still counts as activity for isWriterIdle.
	 */
	public void writeRaw(IoBuffer out) {
		lastWriteTime = System.currentTimeMillis();
		if (session.isConnected()) {
			session.write(out);
		} 
	}

	/**
	 * Inactive state event handler.
	 */
	protected void onInactive() {
		// All failure paths in this class route through here to close().
		close();
	}

	@Override
	public void close() {
		// Teardown order: shared-object wrappers first, then the receive task, then the client and
		// the session, then the handler callback and the pool. Logs whether the session was
		// already closing.
		log.debug(RTSPMinaConnectionStrings.decrypt(""), session != null ? session.isClosing() : null);
		
		//close waiting sharedobject wrappers
		try {
			// An exception from one wrapper ends the loop and is swallowed. The list is cleared
			// afterwards either way.
			for (SharedObjectMessageWrapper wrapper : sharedObjectWrappers) {
				wrapper.close();
			}
		} catch (Exception e) {
		}
		
		//clear the wrappers
		sharedObjectWrappers.clear();
		
		//if the future is working and we can switch the bool then cancel it
		if (transformFuture != null && transformStarted.compareAndSet(true, false)) {
			// cancel(true) interrupts ReceiveTask if it is running.
			transformFuture.cancel(true);
			transformFuture = null;	
		}
		
		//if client is null then kick out because we are already closing or closed
		if (client != null) {
			IClient client = this.client;
			this.client = null;
			client.disconnect();
			ClientSessionAttributes attribute = ClientSessionAttributes.get(this);
			attribute.unsubscribe();
			// Unsubscribing and removing the connection from the RTMP manager come before
			// super.close(), so lookups by session id stop finding it.
			RTMPConnManager.getInstance().removeConnection(sessionId);

			super.close();
			
			if (session != null && !session.isClosing()) {
				//Note that the IoFuture returned by CloseFuture will be notified as soon as the connection is closed, lost, or there occurs an exception.
				session.suspendRead();
				session.suspendWrite();
				CloseFuture future = session.closeNow();
				log.debug(RTSPMinaConnectionStrings.decrypt(""), future);
				future.addListener(new CloseListener(this));
			}
			
			//only fire this event if it hasn't been invoked: it ends by shutting the pool down (a provider disconnect clears running too)
			running.set(false);
			if (!executor.isShutdown()) {
				log.debug(RTSPMinaConnectionStrings.decrypt(""), getState());
				if (getStateCode() != RTMP.STATE_DISCONNECTED) {
					// The handler is told about the close only when the state code is not already
					// DISCONNECTED after super.close().
					handler.connectionClosed(this);				
				}
				
				if (streamTransformHandler != null ) {
					streamTransformHandler.cancel(true);
					streamTransformHandler = null;
				}
				
				// shutdownNow interrupts the remaining pool threads, including any blocked in a
				// queue take inside flushAudio or flushVideo.
				executor.shutdownNow();
			}
		}
	}

	/**
	 * Sets the low level IoSession and extracts remote address info.
	 * 
	 * @param session
	 *            Mina client session
	 */
	public void setIoSession(IoSession session) {
		// Must run before any write, because the write methods use session without a null check. A
		// non-IP address keeps its toString form with port -1.
		SocketAddress remote = session.getRemoteAddress();
		if (remote instanceof InetSocketAddress) {
			remoteAddress = ((InetSocketAddress) remote).getAddress().getHostAddress();
			remotePort = ((InetSocketAddress) remote).getPort();
		} else {
			remoteAddress = remote.toString();
			remotePort = -1;
		}
		remoteAddresses = new ArrayList<String>(1);
		remoteAddresses.add(remoteAddress);

		// remoteAddresses becomes a read-only list holding exactly one address.
		remoteAddresses = Collections.unmodifiableList(remoteAddresses);

		this.session = session;
		// Stores this connection as a session attribute, so code holding only the IoSession can
		// get back to it.
		this.session.setAttribute(RTSPStrings.c(""), this);
		
		log.debug(RTSPStrings.c(""), this);
	}

	/**
	 * 
	 * @return the Mina session
	 */
	public IoSession getIOSession() {
		return session;
	}

	/**
	 * @return the maxPendingMessages
	 */
	public int getMaxPendingMessages() {
		return maxPendingMessages;
	}

	/**
	 * @param maxPendingMessages
	 *            the maxPendingMessages to set
	 */
	public void setMaxPendingMessages(int maxPendingMessages) {
		// Besides direct callers, handleInvoke uses this setter when the client sends its tuning
		// call. The value is in ms of video latency.
		log.info(RTSPStrings.c(""), maxPendingMessages);
		this.maxPendingMessages = maxPendingMessages;
	}

	/**
	 * @return the dropVideoDuration
	 */
	public int getDropVideoDuration() {
		return dropVideoDuration;
	}

	/**
	 * @param dropVideoDuration
	 *            the dropVideoDuration to set
	 */
	public void setDropVideoDuration(int dropVideoDuration) {
		log.info(RTSPMinaConnectionStrings.decrypt(""), dropVideoDuration);
		this.dropVideoDuration = dropVideoDuration;
	}

	/** {@inheritDoc} */
	@Override
	public int getLastPingTime() {
		// Reports the ms since the session's last IO of any kind, not a ping round trip. Returns
		// -1 before a session is attached.
		if (session != null) {
			return (int) (System.currentTimeMillis() - session.getLastIoTime());
		}
		return -1;
	}

	@Override
	public long getReadBytes() {
		if (session != null) {
			return session.getReadBytes();
		}
		return 0;
	}

	@Override
	public long getWrittenBytes() {
		if (session != null) {
			return session.getWrittenBytes();
		}
		return 0;
	}

	public String getProtocol() {
		return RTSPMinaConnectionStrings.decrypt("");
	}
	
    /**
     * Writer idle means more than 10000 ms since write(RTSPMessage) or writeRaw last ran.
     */
    public boolean isWriterIdle() {
    	return System.currentTimeMillis() - lastWriteTime > 10000;
    }
    
    public boolean isReaderIdle() {   	
    	// Reader idle means more than 10000 ms since handleMessageReceived last ran.
    	return System.currentTimeMillis() - lastReadTime > 10000;
    }
    
    public boolean isIdle() {
    	// Both must hold. For example, a read 3 s ago and a write 12 s ago is not idle.
    	return isReaderIdle() && isWriterIdle();
    }
    
	public void setHandler(RTSPHandler handler) {
		// Sets the inherited handler field. handleSharedObject later casts it to RTSPHandler.
		this.handler = handler;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRTMPHandler getHandler() {
		return this.handler;
	}
	
	/**
	 * Main outbound path for Red5 packets. UDP sessions hand the packet to the per-media
	 * RTPHandler. RTSP/TCP sessions packetize it through each matching track's codec into batches
	 * that are flushed right away. Any packet no track accepts goes to announceCodecAndWrite.
	 */
	public void write(Packet out) {

		byte state = getStateCode();
		if (log.isTraceEnabled()) {
			log.trace(RTSPMinaConnectionStrings.decrypt(""), out);
		}
		switch (state) {
		// While disconnecting or disconnected, packets are dropped with only an info log.
		case RTMP.STATE_DISCONNECTING:
		case RTMP.STATE_DISCONNECTED:
			// Connection is already closing or closed, drop packet
			// without error
			log.info(RTSPMinaConnectionStrings.decrypt(""), getSessionId(), out);
			break;
		default:
			try { 
				
				ClientSessionAttributes attributes = ClientSessionAttributes.get(this);
				IRTMPEvent rtmpEvent = out.getMessage();
				boolean written = false;
				
				//First check if we have a subscription
				if (streamTransformHandler == null){
					// The first outgoing packet starts the transform task. The second argument to
					// submit is only the value the Future returns when the task completes.
					streamTransformHandler = executor.submit(packetTransformThread, RTSPMinaConnectionStrings.decrypt("") + getRemoteAddress());
				}
				
				log.trace(RTSPMinaConnectionStrings.decrypt(""), path);
				SessionDescription sdp = attributes.getSDP();
				
				//This is to support udp
				String streamType = "";
				if (rtmpEvent instanceof AudioData) {
					streamType = RTSPMinaConnectionStrings.decrypt("");
				} else if (rtmpEvent instanceof VideoData) {
					streamType = RTSPMinaConnectionStrings.decrypt("");
				} else if (rtmpEvent instanceof Notify) {
				}
				NioDatagramConnector connector = (NioDatagramConnector)session.getAttribute(RTSPMinaConnectionStrings.decrypt("") + streamType);
				// A UDP connector means the client set up UDP transport. Its handler sends the
				// packet itself and nothing is queued here.
				if (connector != null) {
					RTPHandler handler = (RTPHandler)connector.getHandler();
					handler.sendPacket(attributes,sdp,out);
					return;//we're done
				} else if (attributes.getTransport().equals(Transport.RTSP) || attributes.getTransport().equals(Transport.TCP)) {
					/*
					 * This is an rtsp connection
					 */	
					if (rtmpEvent instanceof AudioData) {
						SDPTrack audioTrack;
						//Make a new rtp packet and send!
						for (Iterator<SDPTrack> tracksIt = sdp.tracks.iterator(); tracksIt.hasNext();) {
							audioTrack = tracksIt.next();
							if(audioTrack.announcement.content.equals(RTSPMinaConnectionStrings.decrypt(""))) {

								//We need to create a codec for this track
								List<RTPPacket> packets;
								// The codec is created lazily from the track's encoding on the
								// first audio packet, and that same packet is fed to it.
								if (audioTrack.codec == null) {
									audioTrack.codec = RTPCodecFactory.getCodec(audioTrack.format.encoding, audioTrack);
									packets = audioTrack.codec.addData(rtmpEvent);
								} else {
									packets = audioTrack.codec.addData(rtmpEvent);
								}
								
								// The packet counts as written even when the codec returns no
								// packets yet, so it is not passed to announceCodecAndWrite.
								written = true;
								if (packets != null) {
								
									//add the event to the queue
									PacketBatch batch = new PacketBatch(this);
									// Audio batches are always marked as key, since flushVideo's
									// keyframe rule does not apply to audio.
									batch.keyFrame = true;
									batch.timestamp = rtmpEvent.getTimestamp();
									
									for (RTPPacket packet : packets) {
										audioSeq++;
										packet.getHeader().setSequenceNumber(audioSeq);
										// Each RTP packet gets the next audio sequence number and
										// the session's audio SSRC. TCPTransportHeader then wraps
										// it for the track's interleaved media channel.
										packet.getHeader().setSsrc(attributes.getAudioSsrc());
										
										//Encapsulate the RTP packet
										TCPTransportHeader tcpOut = new TCPTransportHeader(audioTrack.mediaChannelId, packet);
										
										batch.packets.add(tcpOut);
										
										// Fires when audioSeq is 511, 1023, 1535 and so on. It
										// refreshes the audio RTCP sender report kept in the
										// session attributes but does not send it from here.
										if (audioSeq % 512 == 511) { //every 512 packets 
											long ntsTime = System.currentTimeMillis();
											RTCPPacket rtcp = attributes.getRtcpPacketAudio();
											rtcp.getHeader().getSenderInfo().setNtpTimeStamp(ntsTime);
											rtcp.getHeader().getSenderInfo().setSendersPacketCount(audioSeq);
											rtcp.getHeader().getSenderInfo().setRTPOffset(attributes.getRtcpPacketAudio().getReferenceDelta());
											rtcp.getHeader().getSenderInfo().setRTPSampleRate(Integer.valueOf(audioTrack.format.clockRate));
											rtcp.getHeader().getSenderInfo().calculateRTP();
										}
									}
									batch.dataType = Constants.TYPE_AUDIO_DATA;
									lastAudioTimestamp = batch.timestamp;
									// Each offer is followed by one take in flushAudio, so each
									// call sends or drops one batch from the head of the queue.
									audioQueue.offer(batch);
									
									//if we were 'paused' then see if we need to unpause
									flushAudio();

								}
							}

						}

					} else if (rtmpEvent instanceof VideoData) {
						
						// resetVid sets this flag through the H264 codec's format-change callback.
						// Here it is only cleared and traced.
						if(videoReset) {
							videoReset = false;
							log.trace(RTSPMinaConnectionStrings.decrypt(""));
						}
						
						SDPTrack videoTrack;
						//Make a new rtp packet and send!
						Iterator<SDPTrack> tracksIt = sdp.tracks.iterator();
						// As with audio, every track whose content matches video gets the packet.
						while(tracksIt.hasNext()) {
							videoTrack = null;
							videoTrack = (SDPTrack)tracksIt.next();
							
							if(videoTrack.announcement.content.equals(RTSPMinaConnectionStrings.decrypt(""))) {
								List<RTPPacket> packets = null;
								if(videoTrack.codec == null) {
									videoTrack.codec = RTPCodecFactory.getCodec(videoTrack.format.encoding, videoTrack);
									// The video codec is told Transport.UDP on this interleaved
									// path too. An H264 codec also gets this connection as its
									// format handler, so it can call resetVid.
									videoTrack.codec.setTransport(Transport.UDP);
									if (videoTrack.codec instanceof H264) {
										((H264)videoTrack.codec).setFormatHandler(this);
									}
									packets = videoTrack.codec.addData(rtmpEvent);
									if(log.isTraceEnabled()) {
										log.trace(RTSPMinaConnectionStrings.decrypt(""), H264.getNumPackets(), packets);
									}
									
								} else {
									packets = videoTrack.codec.addData(rtmpEvent);
									if (log.isTraceEnabled()) {
										log.trace(RTSPMinaConnectionStrings.decrypt(""), H264.getNumPackets());
									}	
								}
								written = true;
								if (packets != null) {
									//add the event to the queue
									PacketBatch batch = new PacketBatch(this);
									batch.timestamp = rtmpEvent.getTimestamp();
									
									//if we got to a keyframe we don't care about what's waiting in the queue
									if (((VideoData) rtmpEvent).getFrameType() == FrameType.KEYFRAME) {
										batch.keyFrame = true;
									}
									
									for (RTPPacket packet : packets) {
										videoSeq++;
										packet.getHeader().setSequenceNumber(videoSeq);
										packet.getHeader().setSsrc(attributes.getVideoSsrc());
										
										//Encapsulate the RTP packet
										TCPTransportHeader tcpOut = new TCPTransportHeader(videoTrack.mediaChannelId, packet);
										batch.packets.add(tcpOut);
										
										// Fires at videoSeq 1023, 2047 and so on. It refreshes the
										// video RTCP sender report with a 90000 Hz clock, and 0xc8
										// marks it as a sender report.
										if (videoSeq % 1024 == 1023) { //add every 1024 packets
											long ntsTime = System.currentTimeMillis();
											RTCPPacket rtcp = attributes.getRtcpPacketVideo();
											rtcp.getHeader().getSenderInfo().setNtpTimeStamp(ntsTime);
											rtcp.getHeader().getSenderInfo().setSendersPacketCount(videoSeq);
											rtcp.getHeader().getSenderInfo().setRTPSampleRate(90000);
											rtcp.getHeader().getSenderInfo().setRTPOffset(rtcp.getReferenceDelta());
											rtcp.getHeader().getSenderInfo().calculateRTP();
											rtcp.getHeader().setPacketType((byte)0xc8);//200
											
											log.debug(RTSPMinaConnectionStrings.decrypt(""), videoTrack.mediaChannelId, videoTrack.controlChannelId);
										}

										
									}
									batch.dataType = Constants.TYPE_VIDEO_DATA;
									lastVideoTimestamp = batch.timestamp;
									// When the bounded queue is full, this batch is lost, but
									// flushVideo still takes and handles the batch at the head.
									if(!videoQueue.offer(batch)) {
										log.warn(RTSPMinaConnectionStrings.decrypt(""));
									}	
									flushVideo();									
								}
							}
							
						} // Next track
					} else if(rtmpEvent instanceof SharedObjectMessageWrapper) {
						// Shared-object wrappers are accepted but nothing is sent for them on this
						// path.
						written = true;
					} else if (rtmpEvent instanceof Notify || rtmpEvent instanceof Invoke ){
						written = true;
						// Red5's Invoke extends Notify, so this cast covers both branches of the
						// check.
						Notify notify = (Notify)rtmpEvent;
						log.debug(RTSPMinaConnectionStrings.decrypt(""), notify.getAction());

						// The metadata map supplies the method name, and its scrubbed JSON form
						// becomes the single parameter of the BMInvoke.
						Map p = VeldaNoIO.parseMetaData(notify);
						
						//build the packet
						RTPPacket rmpPacket = new RTPPacket();
						rmpPacket.setHeader(new RTPHeader());
						rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_SEND);
						// ms times 90 gives ticks on the 90 kHz clock, so 1000 ms becomes 90000.
						rmpPacket.getHeader().setTimestamp(rtmpEvent.getTimestamp() * 90); // ms to the 90kHz clock
						BMInvoke invoke = new BMInvoke();
						invoke.setMethodName((String)p.get(RTSPMinaConnectionStrings.decrypt("")));
						String jsonParams = VeldaNoIO.scrubMetaData(p);
						BMParameter param = new BMParameter(jsonParams);
						invoke.addParameter(param);
						// BMStream serializes the invoke into its byte array. close() must come
						// before getBytes for the payload to be complete.
						BMStream stream = new BMStream(); //this fills the byte array
						stream.writeObject(invoke);
						stream.close();
						
						rmpPacket.setPayLoad(stream.getBytes());
						TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);

						PacketBatch batch = new PacketBatch(this);
						batch.dataType = Constants.TYPE_NOTIFY;
						batch.packets.add(tcpOut);

						log.debug(RTSPMinaConnectionStrings.decrypt(""));
						// Data messages share the audio queue, so they keep their order relative
						// to audio. flushAudio's latency checks skip them because their dataType
						// is not 8.
						audioQueue.offer(batch);
						flushAudio();
					}
					// No matching track took the packet. This happens for codec setup packets
					// before a track exists, and announceCodecAndWrite may call back into write
					// once it has added one.
					if (!written) {
						announceCodecAndWrite(out);
					}									
				}
			} catch (Exception e) {
				log.warn(RTSPMinaConnectionStrings.decrypt(""), getSessionId(), e);
				// Any failure while packetizing or writing closes the whole connection.
				onInactive();
			}
			break;
		}

	}
	
	/**
	 * Announces the stream configuration for codec setup packets, then writes the packet.
	 * 
	 * @param out red5 packet
	 */
	private void announceCodecAndWrite(Packet out) {
		// Builds an SDP track from an audio or video codec setup packet, sends the whole updated
		// SDP to the client as a NEW_MEDIA packet, and then runs the packet through write(Packet)
		// again. Packets that are not setup packets are dropped.
		log.debug(RTSPAnnouncementStrings.decrypt(""),out.getMessage());
		ClientSessionAttributes attribute = ClientSessionAttributes.get(this);
		SessionDescription sd = attribute.getSDP();
		boolean written = false;
		IRTMPEvent rtmpEvent = out.getMessage();
		IoBuffer buf;
		int frameType;
		if (rtmpEvent instanceof AudioData) {
			buf = ((AudioData) rtmpEvent).getData();
			// The first byte of an FLV audio tag holds the sound format in its upper four bits. 10
			// is AAC, and 11 (handled below) is Speex.
			frameType = ((buf.get() & 0xf0) >> 4);
			if(frameType == 10) {//AAC
				// The second byte is the AAC packet type. 0 means the bytes that follow are the
				// AudioSpecificConfig.
				if( buf.get() == 0) {//The first packet contains the decoder configuration
					log.info(RTSPAnnouncementStrings.decrypt(""));

					written = true;
					byte[] setup = new byte[buf.remaining()];
					buf.get(setup);
					//AudioSpecificConfig: sampling frequency index and channel configuration
					int samplingRate = ((setup[0] & 0x07) << 1) | ((setup[1] >> 7) & 0x01);
					int numChannels = (setup[1] & 0x78) >> 3;
					log.debug(RTSPAnnouncementStrings.decrypt(""));
					//Make and send an announcement
					SDPTrack track = new SDPTrack();
					track.controls.add(RTSPAnnouncementStrings.decrypt(""));
					track.setSession(sd);					
					// The audio track joins sd.tracks before its format is filled in. That is why
					// sd.getDynamicPayloadId can be read as the next step.
					sd.tracks.add(track);
					//Make the streaminfo packets
					track.announcement = new com.veldano.server.stream.sdp.MediaAnnouncement();
					track.announcement.payloadType = String.valueOf(sd.getDynamicPayloadId());
					track.announcement.content = RTSPAnnouncementStrings.decrypt("");
					track.announcement.port = RTSPAnnouncementStrings.decrypt("");
					track.announcement.transport = RTSPAnnouncementStrings.decrypt("");
					sd.addElement(track.announcement);
					//Send the codec info
					track.format = new MediaFormat();
					track.format.payloadType = track.announcement.payloadType;
					// The index chosen above selects the clock rate from AAC.AAC_SAMPLERATES.
					track.format.clockRate = String.valueOf(AAC.AAC_SAMPLERATES[samplingRate]);
					track.format.encoding = RTSPAnnouncementStrings.decrypt("");
					track.format.numChannels = String.valueOf(numChannels);
					sd.addElement(track.format);
					//Send each stream
					track.parameters = new MediaParameters();
					track.parameters.payloadType = track.announcement.payloadType;
					track.parameters.parameters.put(RTSPAnnouncementStrings.decrypt(""),RTSPAnnouncementStrings.decrypt(""));
					track.parameters.parameters.put(RTSPAnnouncementStrings.decrypt(""),RTSPAnnouncementStrings.decrypt(""));
					track.parameters.parameters.put(RTSPAnnouncementStrings.decrypt(""),RTSPAnnouncementStrings.decrypt(""));
					track.parameters.parameters.put(RTSPAnnouncementStrings.decrypt(""),RTSPAnnouncementStrings.decrypt(""));
					track.parameters.parameters.put(RTSPAnnouncementStrings.decrypt(""),RTSPAnnouncementStrings.decrypt(""));
					track.parameters.parameters.put(RTSPAnnouncementStrings.decrypt(""),RTSPAnnouncementStrings.decrypt(""));
					String audioConfig = "";
					// Writes each config byte as two lowercase hex digits, so bytes 0x12 0x10
					// become "1210". The same string fills two parameter entries.
					for(byte z : setup) {
						int firstByte = (z >> 0x04) & 0x0f;
						int secondByte = z & 0x0f;
						audioConfig += Integer.toHexString(firstByte) + Integer.toHexString(secondByte);
					}
					track.parameters.parameters.put(RTSPAnnouncementStrings.decrypt(""),audioConfig);
					track.parameters.parameters.put(RTSPAnnouncementStrings.decrypt(""),audioConfig);
					sd.addElement(track.parameters);
					//Send the codec info.  This has to come before the data
					RTPPacket rmpPacket = new RTPPacket();
					rmpPacket.setHeader(new RTPHeader());
					// The SDP text goes out as a NEW_MEDIA packet with timestamp 0. It has to come
					// before the first media packet so the client can set up its decoder.
					rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_NEW_MEDIA);
					rmpPacket.getHeader().setTimestamp(0);
					rmpPacket.setPayLoad(sd.toString().getBytes());				
					
					TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);

					PacketBatch batch = new PacketBatch(this);
					batch.dataType = Constants.TYPE_NOTIFY;
					batch.packets.add(tcpOut);
					
					
					// This single-packet batch is written directly, not through the queues. The
					// loop stops early if running is cleared or the session disconnects.
					while (running.get()) {	
						if(batch.packets.size() > 0) {
							tcpOut = batch.packets.poll();
							if (session.isConnected()) {
								session.write(tcpOut.toByteBuffer());
							} else {
								break;
							}
						} else {
							break;
						}
					}
					log.info(RTSPAnnouncementStrings.decrypt(""));
					
				}
			} else if (frameType == 11) {// Speex
				log.info(RTSPAnnouncementStrings.decrypt(""));

				written = true;
				SDPTrack track = new SDPTrack();
				track.controls.add(RTSPAnnouncementStrings.decrypt(""));
				track.setSession(sd);
				sd.tracks.add(track);
				track.announcement = new MediaAnnouncement();
				track.announcement.payloadType = String.valueOf(sd.getDynamicPayloadId());
				track.announcement.content = RTSPAnnouncementStrings.decrypt("");
				track.announcement.port = RTSPAnnouncementStrings.decrypt("");
				track.announcement.transport = RTSPAnnouncementStrings.decrypt("");
				sd.addElement(track.announcement);
				track.format = new MediaFormat();
				track.format.payloadType = track.announcement.payloadType;
				track.format.clockRate = RTSPAnnouncementStrings.decrypt("");
				track.format.encoding = RTSPAnnouncementStrings.decrypt("");
				track.format.numChannels = RTSPAnnouncementStrings.decrypt("");
				sd.addElement(track.format);
				track.parameters = new MediaParameters();
				track.parameters.payloadType = track.announcement.payloadType;
				track.announcement.attributes.put(RTSPAnnouncementStrings.decrypt(""), RTSPAnnouncementStrings.decrypt(""));
				sd.addElement(track.parameters);
				RTPPacket rmpPacket = new RTPPacket();
				rmpPacket.setHeader(new RTPHeader());
				rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_NEW_MEDIA);
				rmpPacket.getHeader().setTimestamp(0);
				rmpPacket.setPayLoad(sd.toString().getBytes());

				TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);

				PacketBatch batch = new PacketBatch(this);
				batch.dataType = Constants.TYPE_NOTIFY;
				batch.packets.add(tcpOut);

				while (running.get()) {
					if(batch.packets.size() > 0) {
						tcpOut = batch.packets.poll();
						if (session.isConnected()) {
							session.write(tcpOut.toByteBuffer());
						} else {
							break;
						}
					} else {
						break;
					}
				}
				log.info(RTSPAnnouncementStrings.decrypt(""));
			}
			// Rewinding lets the recursive write(out) and the codec read the tag from its first
			// byte again.
			buf.rewind();
		} else if (rtmpEvent instanceof VideoData) {
			
			buf = ((VideoData) rtmpEvent).getData();
			// The low nibble of the first video byte is the codec id (7 is AVC) and the high
			// nibble is the frame type (1 is keyframe).
			frameType = buf.get();
			//Tells us if this is an h.264 codec
			if((frameType & 0x0f) == 7) {
				if(((frameType >> 0x04) & 0x0f) == 1) {
					//It's a keyframe carrying the decoder configuration
					if(buf.get() == 0) {
						log.info(RTSPAnnouncementStrings.decrypt(""));

						byte[] sps = null;
						byte[] pps = null;
						
						// skip the composition time and the decoder configuration header
						buf.get();
						buf.get();
						buf.get();
						buf.get();
						buf.get();
						buf.get();
						buf.get();
						buf.get();
						// numsps
						buf.get();
						
						// SPS size
						int spsize = (buf.get() & 0xFF) << 8 | (buf.get() & 0xFF);
						sps = new byte[spsize];
						buf.get(sps, 0, sps.length);
						// numpps
						buf.get();
						// PPS size
						int ppsize = (buf.get() & 0xFF) << 8 | (buf.get() & 0xFF);
						pps = new byte[ppsize];
						buf.get(pps, 0, pps.length);

						// Rewinding puts the tag back at its first byte for the recursive
						// write(out).
						buf.rewind();
                        
						SDPTrack track = new SDPTrack();						
						
						track.controls.add(RTSPAnnouncementStrings.decrypt(""));
						track.setSession(sd);
						
						//Make the streaminfo packets
						track.announcement = new com.veldano.server.stream.sdp.MediaAnnouncement();
						track.announcement.payloadType = String.valueOf(sd.getDynamicPayloadId());
						track.announcement.content = RTSPAnnouncementStrings.decrypt("");
						track.announcement.port = RTSPAnnouncementStrings.decrypt("");
						track.announcement.transport = RTSPAnnouncementStrings.decrypt("");
						sd.addElement(track.announcement);
						//Send the codec info
						track.format = new MediaFormat();
						
						track.format.payloadType = track.announcement.payloadType;
						track.format.clockRate = RTSPAnnouncementStrings.decrypt("");
						track.format.encoding = AVCFileParser.FOUR_CC;
						sd.addElement(track.format);
						
						track.parameters = new MediaParameters();
						track.parameters.payloadType = track.announcement.payloadType;
						track.parameters.parameters.put(RTSPAnnouncementStrings.decrypt(""),RTSPAnnouncementStrings.decrypt(""));
						// profile-level-id is SPS bytes 1 to 3 as six hex digits. For example 0x42
						// 0x00 0x1f gives "42001f".
						String profileLevelId =  Integer.toString(sps[1] >> 0x04 & 0x0f,16) + Integer.toString(sps[1] & 0x0f,16);
						profileLevelId +=  Integer.toString(sps[2] >> 0x04 & 0x0f,16) + Integer.toString(sps[2] & 0x0f,16);
						profileLevelId +=  Integer.toString(sps[3] >> 0x04 & 0x0f,16) + Integer.toString(sps[3] & 0x0f,16);
						track.parameters.parameters.put(RTSPAnnouncementStrings.decrypt(""),profileLevelId);
						// Both parameter sets are Base64-encoded and joined by a separator into
						// one parameter value.
						String spropParam = Base64.encodeBytes(sps) + RTSPAnnouncementStrings.decrypt("") + Base64.encodeBytes(pps);
						track.parameters.parameters.put(RTSPAnnouncementStrings.decrypt(""),spropParam);
						sd.addElement(track.parameters);
						// Unlike the audio branches, the video track joins sd.tracks only after
						// its format and parameters are complete.
						sd.tracks.add(track);
						
						
						//Send the codec info
						RTPPacket rmpPacket = new RTPPacket();
						rmpPacket.setHeader(new RTPHeader());
						rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_NEW_MEDIA);
						rmpPacket.getHeader().setTimestamp(0);
						rmpPacket.setPayLoad(sd.toString().getBytes());				
						
						TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);

						PacketBatch batch = new PacketBatch(this);
						batch.dataType = Constants.TYPE_NOTIFY;
						batch.packets.add(tcpOut);
						
						
						// Sends the SDP packet the same way as the audio branch, stopping if
						// running is cleared or the session drops.
						while (running.get()) {	
							if(batch.packets.size() > 0) {
								tcpOut = batch.packets.poll();
								if (session.isConnected()) {
									session.write(tcpOut.toByteBuffer());
								} else {
									break;
								}
							} else {
								break;
							}
						}
					}
				}
			}
		}
		
		//Write the packet here
		if (written) {
			// Re-enters write(Packet). The new track now matches the packet, so it goes to the
			// codec. Packets that added no track are not re-sent, which avoids looping.
			this.write(out);
		}
	}

	/**
	 * Registers the basic scope.
	 * 
	 * @param scope
	 *            Scope thats being registered
	 */
	@Override
	public void registerBasicScope(IBroadcastScope scope) {
		log.debug(RTSPAnnouncementStrings.decrypt(""),scope.toString());
		// Only adds a debug log around the inherited registration.
		super.registerBasicScope(scope);	
	}

	@Override
	public void onOOBControlMessage(IMessageComponent source, IPipe pipe, OOBControlMessage oobCtrlMsg) {
		// Out-of-band control messages are only logged and otherwise ignored.
		log.debug(RTSPSideStreamStrings.decrypt(""), oobCtrlMsg);
	}

	@Override
	public void onPipeConnectionEvent(PipeConnectionEvent event) {
		// A provider connecting to a pipe resumes output. A provider leaving stops output and
		// resets all pause and latency state, so the next provider starts clean.
		log.debug(RTSPSideStreamStrings.decrypt(""),event);
		ClientSessionAttributes attributes = ClientSessionAttributes.get(this);
		SessionDescription sd = attributes.getSDP();

		log.debug(RTSPSideStreamStrings.decrypt(""), event.getType());
		switch (event.getType()) {
			case PROVIDER_CONNECT_PUSH:
			case PROVIDER_CONNECT_PULL: {

				log.debug(RTSPSideStreamStrings.decrypt(""));
				// Setting running again re-enables the write loops that a previous disconnect or
				// close stopped.
				running.set(true);
				RTPPacket rmpPacket = new RTPPacket();
				rmpPacket.setHeader(new RTPHeader());
				rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
				rmpPacket.setPayLoad(RTSPSideStreamStrings.decrypt("").getBytes());
				
				TCPTransportHeader tcp = new TCPTransportHeader(4, rmpPacket);	
				
				// The status packet is written without checking whether the session is still
				// connected.
				session.write(tcp.toByteBuffer());

				IPipe pipe = (IPipe) event.getSource();

				pipeSources.put(pipe, RTSPSideStreamStrings.decrypt(""));
				// Starts the transform task only when none is running. The task is cancelled on
				// disconnect and can be started again here on the next connect.
				if (streamTransformHandler == null) {
					streamTransformHandler = executor.submit(packetTransformThread);
				}

				// Set provider on pipe listeners
				pipe.subscribe(this, null);
				break;
			}
			case PROVIDER_DISCONNECT: {

				log.debug(RTSPSideStreamStrings.decrypt(""));
				RTPPacket rmpPacket = new RTPPacket();
				rmpPacket.setHeader(new RTPHeader());
				rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
				rmpPacket.setPayLoad(RTSPSideStreamStrings.decrypt("").getBytes());
				
				TCPTransportHeader tcp = new TCPTransportHeader(4, rmpPacket);

				session.write(tcp.toByteBuffer());
				running.set(false);
				if (streamTransformHandler != null) {
					streamTransformHandler.cancel(true);
					streamTransformHandler = null;
				}
				// Zeroing the timestamps and pause flags, and clearing all three queues, drops
				// anything left over from the departed provider.
				lastVideoTimestamp = 0;
				lastAudioTimestamp = 0;
				audioPaused = false;
				videoPaused = false;
				videoQueue.clear();
				audioQueue.clear();
				packetQueue.clear();
				break;
			}
			default:
				break;
		}
	}


	@Override
	public void pushMessage(IPipe pipe, IMessage message) throws IOException {
		// Entry point for messages from a subscribed pipe. Audio, video and notify bodies are
		// deep-copied into new events and queued in packetQueue. Nothing is queued while this
		// connection records a stream.
		ClientSessionAttributes attributes = ClientSessionAttributes.get(this);
		//skip when this connection records a stream
		if (attributes.getRecordStreamName() != null) {
			return;
		}

		if (message instanceof RTMPMessage) {

			//First check if we have a subscription
			if (streamTransformHandler == null){
				// Starts the transform task on the first pushed message if no provider connect
				// already started it. The string is again just the Future's result value.
				streamTransformHandler = executor.submit(packetTransformThread, RTSPMinaConnectionStrings.decrypt("") + getRemoteAddress());
			}

			IRTMPEvent sData;
			IRTMPEvent eventData = null;
			RTMPMessage msg = (RTMPMessage) message;
			sData = msg.getBody();
			
			if (sData instanceof IStreamData) {
				try {
					
					switch (sData.getDataType()) {
					case Constants.TYPE_AUDIO_DATA:
						IoBuffer audio = ((IStreamData)sData).getData();
						// The data is copied because the source buffer belongs to the shared
						// stream. The rewind puts the source back at the start for other
						// consumers.
						byte[] bytes = new byte[audio.remaining()];
						audio.get(bytes);
						audio.rewind();
						
						AudioData copyAudio = new org.red5.server.net.rtmp.event.AudioData(IoBuffer.wrap(bytes));
						eventData = copyAudio;
						// The copy takes a cloned header plus the original source type and
						// timestamp, so later changes to one event do not touch the other.
						eventData.setHeader(sData.getHeader().clone());
						eventData.setSourceType(sData.getSourceType());
						eventData.setTimestamp(sData.getTimestamp());							
						break;
					case Constants.TYPE_VIDEO_DATA:
						IoBuffer video = ((IStreamData)sData).getData();
						bytes = new byte[video.remaining()];
						video.get(bytes);
						video.rewind();
						
						VideoData copyVideo = new org.red5.server.net.rtmp.event.VideoData(IoBuffer.wrap(bytes));
						eventData = copyVideo;
						eventData.setHeader(sData.getHeader().clone());
						eventData.setSourceType(sData.getSourceType());
						eventData.setTimestamp(sData.getTimestamp());
						break;
					case Constants.TYPE_NOTIFY:
						IoBuffer notify = ((IStreamData)sData).getData();
						bytes = new byte[notify.remaining()];
						// A notify copy also carries over the action name, which the byte copy
						// alone does not hold.
						Notify origNotify = (Notify)sData;
						notify.get(bytes);
						notify.rewind();
						
						Notify copyNotify = new org.red5.server.net.rtmp.event.Notify(IoBuffer.wrap(bytes));
						copyNotify.setHeader(sData.getHeader().clone());
						copyNotify.setAction(origNotify.getAction());
						copyNotify.setSourceType(sData.getSourceType());
						copyNotify.setTimestamp(sData.getTimestamp());
						eventData = copyNotify;
						break;
					default:
						break;
					}
					
					Packet packet = new Packet();
					packet.setMessage(eventData);
					
					// packetQueue has Integer.MAX_VALUE capacity, so this warning fires only at
					// that limit.
					if(!packetQueue.offer(packet)) {
						log.warn(RTSPMinaConnectionStrings.decrypt(""));
					} 

				} catch (Exception e) {
					log.warn(RTSPMinaConnectionStrings.decrypt(""), sData.getSourceType(), e);
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug(RTSPMinaConnectionStrings.decrypt(""),sData);
				}
			}
		}


	}

	public IClientBroadcastStream getStream() {
		return broadcastStream;
	}

	public void setStream(IClientBroadcastStream stream) {
		this.broadcastStream = stream;
	}
	
	
	//RTSPSideStreamSubscriber
	private void initStreamInfo() {
		// Reads channel ids, payload types and SSRCs from the SDP's audio and video tracks. A
		// missing track leaves its fields at their defaults, and a payload type that is not
		// numeric throws NumberFormatException.
		streamInfo = new StreamInfo(this);
		ClientSessionAttributes attributes = ClientSessionAttributes.get(this);
		SessionDescription sd = attributes.getSDP();

		SDPTrack audioTrack = sd.getAudioTrack();
		if(audioTrack != null) {
			streamInfo.audioChannelId = audioTrack.mediaChannelId;
			streamInfo.audioPayloadType = Integer.valueOf(audioTrack.format.payloadType.trim());
			streamInfo.audioSsrc = (int)attributes.getAudioSsrc();
		}
		SDPTrack videoTrack = sd.getVideoTrack();
		if(videoTrack != null) {
			streamInfo.videoChannelId = videoTrack.mediaChannelId;
			streamInfo.videoPayloadType = Integer.valueOf(videoTrack.format.payloadType.trim());
			streamInfo.videoSsrc = (int)attributes.getVideoSsrc();
		}
	}

	
	/** 
	 * Writes raw side stream data
	 */
	@Override
	public synchronized void consumeSideStream(byte[] data) throws Exception {
		// Writes pre-framed bytes unchanged. It throws when disconnected so the side-stream caller
		// can drop this subscriber. Both overloads synchronize on this connection, so their writes
		// do not interleave.
		if (session.isConnected()) {
			IoBuffer buffer = IoBuffer.wrap(data);
			session.write(buffer);
		} else {
			throw new Exception(RTSPAnnouncementStrings.decrypt(""));
		}
	}
	
	public void setNetworkPlayTime(long playTime) {
		// Any positive value turns on the latency checks in consumeSideStream.
		networkPlayTime = playTime; 
	}

	/**
	 * Consumes sidestream, will drop video during disconnects
	 */
	@Override
	public synchronized void consumeSideStream(
			SideStreamPacketGroup sideStreamPacketGroup) throws Exception {

		// Only audio (8) and video (9) groups refresh lastSideStreamTime. Data groups do not.
		if (sideStreamPacketGroup.type == 9 || sideStreamPacketGroup.type == 8) {
			lastSideStreamTime = System.currentTimeMillis();
		}

		long latency = 0;
		if (networkPlayTime > 0) {
			// Latency is how far the group's stream time is ahead of the known play time. For
			// example, stream time 10500 with play time 8000 gives 2500.
			latency = sideStreamPacketGroup.streamTime - networkPlayTime;
		}
		
		// With the defaults and 2500 ms of latency, the video headroom is 2000 - 2500 = -500,
		// which pauses video, and the audio headroom is 4000 - 2500 = 1500, which keeps audio
		// running.
		long availableVidQueue = maxPendingMessages - latency;
		long availableAudioQueue = dropVideoDuration - latency;
		
		
		if (maxPendingMessages > 0 && networkPlayTime > 0) {
			if (sideStreamPacketGroup.type == 9) {
				
				if (!videoPaused) {
					if (availableVidQueue < 0L) {
						videoPaused = true;
						log.debug(RTSPMinaConnectionStrings.decrypt(""), availableVidQueue, latency, networkPlayTime);
						// Clearing MINA's pending write queue discards data already queued for
						// this client before the pause status goes out. This group is dropped too.
						session.getWriteRequestQueue().clear(session);
						
						RTPPacket rmpPacket = new RTPPacket();
						rmpPacket.setHeader(new RTPHeader());
						rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
						rmpPacket.setPayLoad(RTSPMinaConnectionStrings.decrypt("").getBytes());
						
						TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);

						session.write(tcpOut.toByteBuffer());
						
						return;
					}
				} else { //Video is paused
					// Paused video waits until headroom is back to at least 90% of the limit. At
					// the default of 2000 that means latency of 200 ms or less.
					if (!(availableVidQueue >= maxPendingMessages*.9)) {
						return;
					}
					//resume only on a keyframe
					if (!sideStreamPacketGroup.key) {
						// Video resumes only on a key group, so the client restarts from a
						// decodable frame. Other groups stay dropped.
						return;
					}
					
					log.debug(RTSPMinaConnectionStrings.decrypt(""), availableVidQueue);
					videoPaused = false;
					
					RTPPacket rmpPacket = new RTPPacket();
					rmpPacket.setHeader(new RTPHeader());
					rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
					rmpPacket.setPayLoad(RTSPMinaConnectionStrings.decrypt("").getBytes());
					
					TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);

					session.write(tcpOut.toByteBuffer());
				}
			}

			if (sideStreamPacketGroup.type == 8) {
				if (!audioPaused) {
					// Audio pauses once latency passes dropVideoDuration, and it also pauses video
					// if video was not already paused.
					if (availableAudioQueue < 0L) {
						log.debug(RTSPMinaConnectionStrings.decrypt(""));
						audioPaused = true;

						session.getWriteRequestQueue().clear(session);
						
						RTPPacket rmpPacket = new RTPPacket();
						rmpPacket.setHeader(new RTPHeader());
						rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
						rmpPacket.setPayLoad(RTSPMinaConnectionStrings.decrypt("").getBytes());
						
						TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);

						session.write(tcpOut.toByteBuffer());
						
						//Video pause as well
						if (!videoPaused) {
							videoPaused = true;
							log.debug(RTSPMinaConnectionStrings.decrypt(""));
							
							rmpPacket = new RTPPacket();
							rmpPacket.setHeader(new RTPHeader());
							rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
							rmpPacket.setPayLoad(RTSPMinaConnectionStrings.decrypt("").getBytes());
							
							TCPTransportHeader tcpOut1 = new TCPTransportHeader(4, rmpPacket);

							session.write(tcpOut1.toByteBuffer());
						}
						
						return;
					}
				} else {
					// Paused audio resumes as soon as latency is back under dropVideoDuration,
					// with no keyframe or 90% rule.
					if (availableAudioQueue <= 0) {
						return;
					}
					audioPaused = false;
					log.debug(RTSPMinaConnectionStrings.decrypt(""));
					
					RTPPacket rmpPacket = new RTPPacket();
					rmpPacket.setHeader(new RTPHeader());
					rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
					rmpPacket.setPayLoad(RTSPMinaConnectionStrings.decrypt("").getBytes());
					
					TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);

					session.write(tcpOut.toByteBuffer());
				}
			}
		}
		
		if (streamInfo == null) {
			initStreamInfo();
		}

		IoBuffer iobuf;
		
		// The group's packet count is both the loop bound and how far the sequence counter moves
		// on.
		int channel = sideStreamPacketGroup.count;
		int channelId = 0;
		int payloadType = 0;
		int sequence = 0;
		int ssrc = 0;
		int size;
		byte[] copy;
		
		int dataType = sideStreamPacketGroup.type;
		switch (dataType) {
		case 8:
			channelId = streamInfo.audioChannelId;
			payloadType = streamInfo.audioPayloadType;
			// The first packet gets the stored counter plus one, and the counter then moves on by
			// the count. For example, counter 10 and count 3 give packets 11, 12 and 13 and leave
			// the counter at 13.
			sequence = streamInfo.audioSequence + 1;
			streamInfo.audioSequence += channel;
			ssrc = streamInfo.audioSsrc;
			break;
		case 9:
			channelId = streamInfo.videoChannelId;
			payloadType = streamInfo.videoPayloadType;
			sequence = streamInfo.videoSequence + 1;
			streamInfo.videoSequence += channel;
			ssrc = streamInfo.videoSsrc;
			break;
		case 18:
			// Data groups go on channel 4 with payload type 56, sequence 0 and SSRC 0.
			channelId = 4;
			payloadType = 56; //notify
			break;
		default:
			break;
		}

		for (int i=0;i<channel;i++) {
			RTPPacket packet = sideStreamPacketGroup.packets.get(i);
			
			//Encapsulate the RTP packet in an interleaved frame
			byte[] data = packet.getPayLoad();
			// Each packet is framed as '$', the channel byte, a 16-bit length, a 12-byte RTP
			// header and the payload. A 100-byte payload gives length 112 in a 116-byte frame.
			size = 12 + data.length; 
			copy = new byte[4+size];
			copy[0] = (byte) '$';
			copy[1] = (byte) channelId; //the relative channel on the client
			copy[2] = (byte) (size >> 8 & 0xff);
			copy[3] = (byte) (size & 0xff);
			// serializeInto writes the RTP header at offset 4. Bytes 6 and 7 are then overwritten
			// with this packet's sequence, which wraps modulo 65536 through the byte masks.
			packet.getHeader().serializeInto(copy, 4, payloadType, ssrc, null);
			//sequence number of the RTP header
			copy[6] = (byte) (sequence + i >> 8 & 0xff);
			copy[7] = (byte) (sequence + i & 0xff);
			//Write the payload after the 12 byte RTP header
			System.arraycopy(data,0, copy, 16, data.length);
			iobuf = IoBuffer.wrap(copy);
			if (session.isConnected()) {
				if(connectionId % 250 == 0) {
					long currentTimeMillis = System.currentTimeMillis();
					if (currentTimeMillis - lastLogTime > 1000*60) {						
						// Logs the client id and the session's pending write count, subject to the
						// connection-id sampling and the once-per-minute throttle.
						log.info(RTSPMinaConnectionStrings.decrypt(""), getClient().getId(), session.getWriteRequestQueue().size());
						lastLogTime = currentTimeMillis;
					}
				}

				
				// Uses the group's own stream time when it has one, and falls back to the last
				// known network play time otherwise.
				long playtimeTmp = sideStreamPacketGroup.streamTime > 0 ? sideStreamPacketGroup.streamTime : networkPlayTime;
				
				WriteFuture future = session.write(iobuf);
				WriteCallback callback = new WriteCallback(this); 
				callback.future = future;
				callback.connection = this;
				callback.playTime = playtimeTmp;
				
				// Every write gets its own WriteCallback, registered with that write's future and
				// the play time chosen above.
				callback.register();
				
				
			} else {
				// Packets of this group written before the disconnect stay written. Only the rest
				// are abandoned.
				throw new Exception(RTSPMinaConnectionStrings.decrypt("")); //Bubble this up the thread to kill the session for one connection 
			}
		}
		
	}

	/**
	 * Takes one batch, blocking if the queue is empty. Audio batches may pause audio or drop the
	 * batch by latency before their packets are written without waiting.
	 */
	public void flushAudio() {
		
		try {
			PacketBatch batch = audioQueue.take();

			if (batch != null) {
				// Example: newest audio at 10000 ms and this batch at 5500 ms gives latency 4500,
				// which is over the default 4000, so audio pauses and this batch is dropped.
				long latency = lastAudioTimestamp - batch.timestamp;				
				
				//We started to write audio and went over the time allowed in the buffer
				if (dropVideoDuration > 0 && batch.dataType == 8) {
					// The pause is announced once, and this batch is dropped. Later batches reach
					// the resume check below.
					if (!audioPaused) {
						if (latency > dropVideoDuration) {
							log.debug(RTSPMinaConnectionStrings.decrypt(""), latency, session.getWriteRequestQueue().size());
							audioPaused = true;
							
							//send pause message to the client
							RTPPacket rmpPacket = new RTPPacket();
							rmpPacket.setHeader(new RTPHeader());
							rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
							rmpPacket.setPayLoad(RTSPMinaConnectionStrings.decrypt("").getBytes());
							TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);
							session.write(tcpOut.toByteBuffer());
							
							return;
						}
					} else {
						//We're 'downgraded' see if we can come back to sync
						if (audioPaused) {
							//Until this is in sync lets not resume
							if (latency >= 50) {
								log.trace(RTSPMinaConnectionStrings.decrypt(""));
								return;
							}
							audioPaused = false;
							log.debug(RTSPMinaConnectionStrings.decrypt(""));
							
							RTPPacket rmpPacket = new RTPPacket();
							rmpPacket.setHeader(new RTPHeader());
							rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
							rmpPacket.setPayLoad(RTSPMinaConnectionStrings.decrypt("").getBytes());
							TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);
							session.write(tcpOut.toByteBuffer());
						}
					}
				}
				
				//else keep pushing messages
				TCPTransportHeader tcpOut;
				// The packets are written back to back without waiting for completion. Clearing
				// running or a disconnect stops the loop with the rest of the batch unsent.
				while (running.get()) {	
					if(batch.packets.size() > 0) {
						tcpOut = batch.packets.poll();
						if (session.isConnected()) {
							session.write(tcpOut.toByteBuffer());
						} else {
							break;
						}
					} else {
						break;
					}
				}
			}
		} catch(Exception ex) {
			// Exceptions, including interruption during take, are swallowed. They are logged, at
			// warn level, only when trace logging is enabled.
			if(log.isTraceEnabled()) {
				log.warn(RTSPMinaConnectionStrings.decrypt(""),ex);				
			}
		}
	}

	/**
	 * The video counterpart of flushAudio. Pausing drops the whole queue, resuming needs a
	 * keyframe batch within the latency limit, and each packet write waits for MINA to finish it.
	 */
	private void flushVideo() {
		
		try {
			PacketBatch batch = videoQueue.take();
			
			if (batch != null) {
				long latency = lastVideoTimestamp - batch.timestamp;				
				
				//We started to write video and went over the time allowed in the buffer
				if (maxPendingMessages > 0 && batch.dataType == 9) {
					if (!videoPaused) {
						// Example: newest video at 12000 ms and this batch at 9500 ms gives 2500 >
						// 2000, so the queue is cleared and lastVideoTimestamp is reset to this
						// batch's 9500.
						if (latency > maxPendingMessages) {
							log.debug(RTSPMinaConnectionStrings.decrypt(""), latency, maxPendingMessages);
							videoPaused = true;
							videoQueue.clear();
							RTPPacket rmpPacket = new RTPPacket();
							rmpPacket.setHeader(new RTPHeader());
							rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
							rmpPacket.setPayLoad(RTSPMinaConnectionStrings.decrypt("").getBytes());
							lastVideoTimestamp = batch.timestamp;
							TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);
							session.write(tcpOut.toByteBuffer());
							return;
						}
					} else {
						//We're 'downgraded' see if we can come back to sync
						if (videoPaused) {
							// While paused, any batch at or over the limit, or any batch that is
							// not a keyframe, clears the queue and is dropped.
							if (latency >= maxPendingMessages || !batch.keyFrame) {
								log.debug(RTSPMinaConnectionStrings.decrypt(""), new Object[]{latency, maxPendingMessages, latency - maxPendingMessages ,lastVideoTimestamp});
								videoQueue.clear();
								return;
							}
							videoPaused = false;
							//There's a key frame so we can start again
							log.debug(RTSPMinaConnectionStrings.decrypt(""));
							
							RTPPacket rmpPacket = new RTPPacket();
							rmpPacket.setHeader(new RTPHeader());
							rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
							rmpPacket.setPayLoad(RTSPMinaConnectionStrings.decrypt("").getBytes());
							TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);
							session.write(tcpOut.toByteBuffer());
						}
					}
				}
				
				//else keep pushing messages
				TCPTransportHeader tcpOut;
				WriteFuture future;
				while (running.get()) {
					if (batch.packets.size() > 0) {
						tcpOut = batch.packets.poll();

						if (session.isConnected()) {
							future = session.write(tcpOut.toByteBuffer());
							// Each packet write can block the calling thread, which is the one
							// that called write(Packet), for up to 4000 ms.
							future.await(4000, TimeUnit.MILLISECONDS);
							if (future.isWritten()) {
							} else {
								//slow client, pause the video
								log.error(RTSPMinaConnectionStrings.decrypt(""));
								// A write that has not finished in time pauses video and drops the
								// rest of this batch. Recovery then follows the keyframe rule
								// above.
								videoPaused = true;
					
								RTPPacket rmpPacket = new RTPPacket();
								rmpPacket.setHeader(new RTPHeader());
								rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
								rmpPacket.setPayLoad(RTSPMinaConnectionStrings.decrypt("").getBytes());
								
								TCPTransportHeader tcpOut1 = new TCPTransportHeader(4, rmpPacket);

								session.write(tcpOut1.toByteBuffer());
								
								
								break;
							}
						} else {
							break;
						}
					} else {
						break;
					}
				}

			}
			
		} catch(Exception ex) {			
			if(log.isTraceEnabled()) {
				log.warn(RTSPMinaConnectionStrings.decrypt(""),ex);				
			}
		}
		
	}

	/**
	 * Handle incoming function calls, replying when the invoke returns a result
	 * 
	 * @param packet
	 */
	public void handleInvoke(DataPacket packet) {
		// Runs a client-sent BMInvoke against a scope service and sends back a TYPE_CALL packet
		// when the invoke produces a returnable result.
		Object service = null;
		BMInvoke invoke = (BMInvoke)packet.payload;
		if (invoke != null) {			
			if (RTSPMinaConnectionStrings.decrypt("").equals(invoke.getMethodName())) {
				// One reserved method name only tunes maxPendingMessages. Two substrings are
				// removed from its first parameter, the rest is parsed as an integer, and nothing
				// else is invoked.
				setMaxPendingMessages(Integer.valueOf(String.valueOf(invoke.getParams()[0].getValue()).replace(RTSPMinaConnectionStrings.decrypt(""), "").replace(RTSPMinaConnectionStrings.decrypt(""), "")));
				return;
			}
			// A separator at index 0 does not count, so the name must have a non-empty service
			// part before it gets split.
			if (invoke.getMethodName().indexOf(RTSPMinaConnectionStrings.decrypt("")) > 0) {
				// split service name and method name
				String serviceName = invoke.getMethodName().substring(0, invoke.getMethodName().indexOf(RTSPMinaConnectionStrings.decrypt("")));
				String methodName = invoke.getMethodName().substring(invoke.getMethodName().indexOf(RTSPMinaConnectionStrings.decrypt("")) + 1);
				log.debug(RTSPMinaConnectionStrings.decrypt("") + serviceName + RTSPMinaConnectionStrings.decrypt("") + methodName);
				// get the service
				Iterator<String> it = getScope().getServiceHandlerNames().iterator();
				log.debug(RTSPMinaConnectionStrings.decrypt("") + getScope().getName());
				while(it.hasNext()){
					log.debug(RTSPMinaConnectionStrings.decrypt("") + it.next());
				}
				service = getScope().getServiceHandler(serviceName);
				if (service == null) {
					// An unknown service falls back to the scope's own handler. The method name is
					// still cut down to the part after the separator.
					service = getScope().getHandler();
				}
				invoke.setMethodName(methodName);
			}
			if (service == null) {
				service = getScope().getHandler();
			}
			if (service != null) {
				log.debug(RTSPMinaConnectionStrings.decrypt("") + service);
				invoke.setTarget(service);
				try {
					//invoke the method
					invoke.invoke();
				} catch (Exception e) {
					e.printStackTrace();
					log.error("" + e);
					// A failing invocation is logged and the client gets no reply.
					return;
				}
				log.debug(RTSPMinaConnectionStrings.decrypt(""));
				if (invoke.getReturnableInvoke() != null) {
					log.debug(RTSPMinaConnectionStrings.decrypt(""));
					//return the output
					BMStream bmStream = new BMStream();
					bmStream.writeObject(invoke.getReturnableInvoke());
					bmStream.close();
					log.debug(RTSPMinaConnectionStrings.decrypt(""));
					//Send the packet
					RTPPacket rmpPacket = new RTPPacket();
					rmpPacket.setHeader(new RTPHeader());
					rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_CALL);
					rmpPacket.getHeader().setTimestamp(0);
					rmpPacket.setPayLoad(bmStream.getBytes());				
					
					TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);
					// The encoded reply is copied into a buffer sized by getSize and flipped, so
					// the session writes it from position 0.
					IoBuffer localBuffer = IoBuffer.allocate(tcpOut.getSize());
					localBuffer.put(tcpOut.toByteBuffer());
					localBuffer.flip();
					session.write(localBuffer);
					
					if (log.isDebugEnabled()) {
						log.debug(RTSPMinaConnectionStrings.decrypt(""), localBuffer.getHexDump());
					}
					
					
				} // else the remote side doesn't want a response					
			}
		}

	}

	/**
	 * Shared object event handler
	 * 
	 * @param packet
	 *            red5 payload
	 */
	public void handleSharedObject(DataPacket packet) {
		// Passes the decoded shared-object payload to the RTSPHandler. Nothing happens when no
		// handler is set.
		BMExternalisable inputSO = (BMExternalisable) packet.payload;
		log.debug(RTSPStrings.c(""), inputSO);
		RTSPHandler handler = (RTSPHandler)this.handler;
		if (handler != null) {
			handler.onSharedObject(this,inputSO);
		}
	}

	// Shared Object Notification Functions

	@Override
	public void sendSharedObjectMessage(String lavaID, int version, boolean persist, Set<ISharedObjectEvent> events) {
		// First thing we need to do is make it JSON
		log.debug(RTSPMinaConnectionStrings.decrypt(""),lavaID);
		// Turns the shared-object event set into JSON and sends it under a fixed key through the
		// two-argument overload.
		String updateMessage = JSONConverter.toJson(lavaID, version, persist, events);
		log.debug(RTSPMinaConnectionStrings.decrypt(""),updateMessage);
		sendSharedObjectMessage(RTSPMinaConnectionStrings.decrypt(""), updateMessage);
	}

	/**
	 * Turns one invoke argument into a string. For a Map, null values are skipped without counting
	 * and at most 8 non-null entries are formatted. A List gets a separator after every element.
	 * Anything else goes through String.valueOf.
	 */
	private Object toParamString(Object value) {
		StringBuffer result = null;
		if (value instanceof Map) {
			Map map = (Map)value;
			if (map != null) {
				result = new StringBuffer();
				int i = 0;
				for (Object element : map.entrySet()) {
					if (((Map.Entry)element).getValue() == null) {
						continue;
					}
					
					//at most 8 entries are sent
					if (i == 8) {
						break;
					}
					String str = String.format(RTSPMinaConnectionStrings.decrypt(""), ((Map.Entry)element).getKey().toString(), ((Map.Entry)element).getValue().toString().trim()); 
					result.append(str);
					i++;
				}
			}
		}
		else
		if (value instanceof List) {
			Iterator it = ((List)value).iterator();
			result = new StringBuffer();
			while (it.hasNext()) {
				result.append(String.valueOf(it.next()));
				result.append(RTSPMinaConnectionStrings.decrypt(""));
			}
		} else {
			result = new StringBuffer(String.valueOf(value));
		}
		return result.toString();
	}

	/**
	 * Server side function invocation
	 * 
	 * @param method
	 * @param params
	 * @param callback
	 */
	@Override
	public void invoke(String method,	Object[] params, IPendingServiceCallback callback) {
		// Builds a TYPE_CALL packet from the method name and the converted parameters, then writes
		// it straight to the session instead of through a queue.
		RTPPacket rmpPacket = new RTPPacket();
		rmpPacket.setHeader(new RTPHeader());
		rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_CALL);
		rmpPacket.getHeader().setTimestamp(0);
		BMInvoke invoke = new BMInvoke();
		invoke.setMethodName(method);
		// If there are arguments, pass them to the target method call                
		if (params != null) {
			for (Object value : params) {
				Object paramString = toParamString(value);
				if (paramString != null) {
					invoke.addParameter(new BMParameter(paramString));
				}
			}
		} 
		BMStream bmStream = new BMStream();
		bmStream.writeObject(invoke);
		bmStream.close();
		rmpPacket.setPayLoad(bmStream.getBytes());				
		
		TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);
		
		PacketBatch batch = new PacketBatch(this);
		batch.dataType = Constants.TYPE_NOTIFY;
		batch.packets.add(tcpOut);
		
		log.debug(RTSPStrings.c(""));
		session.write(tcpOut.toByteBuffer());

	}
	
	public void status(Status status, int type) {
		// The status code text becomes the whole payload of a TYPE_STATUS packet on channel 4.
		String description = status.getCode();
		
		RTPPacket rmpPacket = new RTPPacket();
		rmpPacket.setHeader(new RTPHeader());
		rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
		rmpPacket.setPayLoad(description.getBytes());
		TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);
		
		log.debug(RTSPStrings.c(""));
		session.write(tcpOut.toByteBuffer());

	}
	
	public void invoke(String method) {
		// The no-argument overloads chain down to invoke(method, null, null), which sends a call
		// with no parameters.
		this.invoke(method, (IPendingServiceCallback) null);
	}

	public void invoke(String method, IPendingServiceCallback callback) {
		this.invoke(method, (Object[]) null);
	}

	@Override
	public void invoke(String method, Object[] params) {
		this.invoke(method, params, null);		
	}

	public void notify(String method) {
		// Notifications are sent exactly like invokes, as TYPE_CALL packets.
		this.invoke(method);
	}

	public void notify(String method, Object[] params) {
		this.invoke(method, params);
		
	}

	@Override
	public void status(Status status) {
		this.status(status,1);
		
	}

	public void invoke(IServiceCall call) {
		// Builds the method name as service name, separator and method, or just the method when
		// there is no service, and then sends it with or without arguments.
		String servicename = call.getServiceName();
		String method = call.getServiceMethodName();
		String calledMethod = "";
		if (servicename != null) {
			calledMethod = calledMethod.concat(servicename).concat(RTSPAnnouncementStrings.decrypt(""));
		}
		calledMethod = calledMethod.concat(method);
		Object[] arguments = call.getArguments();
		if (arguments != null) {
			invoke(calledMethod, call.getArguments());
		} else {
			invoke(calledMethod);
		}		
	}

	public void invoke(IServiceCall call, int channel) {
		String servicename = call.getServiceName();
		String method = call.getServiceMethodName();
		String calledMethod = "";
		if (servicename != null) {
			// Builds the call name the same way as invoke(IServiceCall), with the separator taken
			// from RTSPMinaConnectionStrings.
			calledMethod = calledMethod.concat(servicename).concat(RTSPMinaConnectionStrings.decrypt(""));
		}
		calledMethod = calledMethod.concat(method);
		Object[] arguments = call.getArguments();
		if (arguments != null) {
			invoke(calledMethod, call.getArguments());
		} else {
			invoke(calledMethod);
		}			
	}

	public void notify(IServiceCall call) {
		this.invoke(call);
	}

	public void notify(IServiceCall call, int channel) {
		// Delegates to invoke(IServiceCall), so the result is the same as the overload without a
		// channel.
		this.invoke(call);
	}

	public MuxMaster getMuxAgent() {
		return muxAgent;
	}
	
	/**
	 * Set by resetVid and cleared by the next video packet in write(Packet).
	 */
	private boolean videoReset;

	@Override
	public void resetVid() {
		// Called back by an H264 codec, which write(Packet) registers as its format handler.
		videoReset = true;
	}

	public void addSharedObjectWrapper(
			SharedObjectMessageWrapper sharedObjectMessageWrapper) {
		// Duplicate names are allowed. The lookup and removal methods act only on the first match.
		sharedObjectWrappers.add(sharedObjectMessageWrapper);
	}

	public SharedObjectMessageWrapper getSharedObjectWrapper(String string) {
		SharedObjectMessageWrapper result = null;
		for (SharedObjectMessageWrapper sharedObjectMessageWrapper : sharedObjectWrappers) {
			// Compares names exactly, and returns the first wrapper in insertion order or null if
			// none matches.
			if (sharedObjectMessageWrapper.getName().equals(string)) {
				result = sharedObjectMessageWrapper;
				break;
			}
		}
		return result;
	}
	
	public SharedObjectMessageWrapper removeSharedObject(String string) {
		SharedObjectMessageWrapper result = null;
		for (SharedObjectMessageWrapper sharedObjectMessageWrapper : sharedObjectWrappers) {
			if (sharedObjectMessageWrapper.getName().equals(string)) {
				result = sharedObjectMessageWrapper;
				break;
			}
		}
		if (result != null) {
			// Removes only the first wrapper with that name and returns it, or null if none
			// matched.
			sharedObjectWrappers.remove(result);
		}
		return result;
	}

	
	public void sharedObjectStatus(String key,String object,String code,String message) {
		//prepare the message
		String payload = String.format(RTSPMinaConnectionStrings.decrypt(""),code,message,key);
		sendSharedObjectMessage(object,payload);
	}


	public void sendSharedObjectMessage(String key, String data) {
		RTPPacket rmpPacket = new RTPPacket();
		rmpPacket.setHeader(new RTPHeader());
		// Shared-object messages go out as TYPE_SHARED_OBJECT with the key as method name and the
		// data as the single parameter.
		rmpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_SHARED_OBJECT);
		rmpPacket.getHeader().setTimestamp(0);
		BMInvoke invoke = new BMInvoke();
		invoke.addParameter(new BMParameter(data));
		invoke.setMethodName(key);
		BMStream bmStream = new BMStream();
		bmStream.writeObject(invoke);
		bmStream.close();
		rmpPacket.setPayLoad(bmStream.getBytes());				
		
		TCPTransportHeader tcpOut = new TCPTransportHeader(4, rmpPacket);

		session.write(tcpOut.toByteBuffer());
	}


	public void initiateMuxAgent(SessionDescription sdp) {
		// Creates a fresh muxer from the SDP's audio and video flags, replacing any earlier one.
		// It must run before notifyEvent.
		muxAgent = new MuxMaster(sdp.hasVideo(), sdp.hasAudio());
		log.warn(RTSPAnnouncementStrings.decrypt(""), sdp.hasVideo(), sdp.hasAudio());
	}

	@Override
	public RTSPMinaConnection getRTSPConnection() {
		return this;
	}

	public void playbackStart(boolean start) {
		if (start) {
			// Each call with true submits a new PlaybackTask to the pool. Calls with false do
			// nothing.
			executor.submit(new PlaybackTask(this));
		}
	}

}

/*
 * Routes traffic on an RTSP connection to one of three paths. RTSP requests are dispatched by
 * method to a per-method handler, and that handler's response is written back. RTMP-style invoke
 * packets are forwarded either to the scope's stream service or to the scope handler.
 * JSON-carrying invoke messages drive shared-object create, connect, send, set-property and close
 * operations. A RECORD request leads into setupPublishStream, which builds RTP codecs from the
 * announced session description, registers a broadcast stream in the connection's scope, may start
 * recording, and dispatches metadata and codec private data before any media. The chosen method
 * handler, the published stream and its scope are held in instance fields, while per-session audio
 * and video flags live in a StreamingState stored on the I/O session.
 */
package com.veldano.server.stream.rtsp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.so.JSONConverter;
import com.veldano.server.so.SharedObjectMessageWrapper;
import com.veldano.server.stream.plugin.RTPPlugin;
import com.veldano.server.stream.rtcp.RTCPPacket;
import com.veldano.server.stream.rtp.DataPacket;
import com.veldano.server.stream.rtp.RTPPacket;
import com.veldano.server.stream.rtp.RTPStreamPacket;
import com.veldano.server.stream.rtp.handlers.RTPCodecFactory;
import com.veldano.server.stream.rtp.handlers.codec.RTPCodec;
import com.veldano.server.stream.rtsp.handlers.AnnounceHandler;
import com.veldano.server.stream.rtsp.handlers.DescribeHandler;
import com.veldano.server.stream.rtsp.handlers.GetParameterHandler;
import com.veldano.server.stream.rtsp.handlers.IRTSPMethodHandler;
import com.veldano.server.stream.rtsp.handlers.LicenseHandler;
import com.veldano.server.stream.rtsp.handlers.OptionHandler;
import com.veldano.server.stream.rtsp.handlers.PauseHandler;
import com.veldano.server.stream.rtsp.handlers.PlayHandler;
import com.veldano.server.stream.rtsp.handlers.RecordHandler;
import com.veldano.server.stream.rtsp.handlers.RedirectHandler;
import com.veldano.server.stream.rtsp.handlers.SetParameterHandler;
import com.veldano.server.stream.rtsp.handlers.SetupHandler;
import com.veldano.server.stream.rtsp.handlers.TCPTransportHandler;
import com.veldano.server.stream.rtsp.handlers.TeardownHandler;
import com.veldano.server.stream.rtsp.header.TCPTransportHeader;
import com.veldano.server.stream.rtsp.request.RTSPRequestLine;
import com.veldano.server.stream.rtsp.response.RTSPStatusCodes;
import com.veldano.server.stream.rtsp.response.RTSPStatusLine;
import com.veldano.server.stream.sdp.SDPTrack;
import com.veldano.server.stream.sdp.SessionDescription;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.red5.codec.AACAudio;
import org.red5.codec.AVCVideo;
import org.red5.codec.StreamCodecInfo;
import org.red5.io.amf.Output;
import org.red5.io.object.StreamAction;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.BaseConnection;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IContext;
import org.red5.server.api.IServer;
import org.red5.server.api.Red5;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.scope.IBasicScope;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.IScopeHandler;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.service.IPendingServiceCallback;
import org.red5.server.api.service.IServiceCall;
import org.red5.server.api.service.IServiceInvoker;
import org.red5.server.api.service.IStreamSecurityService;
import org.red5.server.api.stream.IClientBroadcastStream;
import org.red5.server.api.stream.IClientStream;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.red5.server.api.stream.IStreamService;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.net.ICommand;
import org.red5.server.net.rtmp.BaseRTMPHandler;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.IRTMPHandler;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.ChunkSize;
import org.red5.server.net.rtmp.event.Invoke;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.Ping;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.net.rtmp.status.StatusObjectService;
import org.red5.server.so.SharedObjectMessage;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.stream.IProviderService;
import org.red5.server.stream.StreamService;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;

/**
 * Extends the RTMP base handler so an RTSP connection can reuse Red5's connection and stream
 * machinery. The RTMP-only callbacks below are overridden just to log.
 */
public class RTSPHandler extends BaseRTMPHandler implements IPipeConnectionListener, IRTMPHandler {
	
        protected static Logger log = Red5LoggerFactory.getLogger(RTSPHandler.class,RTSPHandlerStrings.decrypt(""));
	
	protected IServer server;

  	/**
  	 * Holds the handler chosen for the most recent request. messageReceived assigns it in the
  	 * switch and then uses it within the same call to build and write the response.
  	 */
  	protected IRTSPMethodHandler handler;

    	protected StatusObjectService statusObjectService;

	RTSPStatusCodes statusCodes = new RTSPStatusCodes();

	/**
	 * Set by setupPublishStream when a publish succeeds. closeStreams stops it and clears it back
	 * to null.
	 */
	private IClientBroadcastStream broadcastStream;
	
	/**
	 * Records the scope the stream was published in; it is assigned alongside broadcastStream.
	 */
	private IScope scope;
	
	/**
	 * Gives the RTSP handler only for RTSP connections. Any other RTMPConnection type gets null,
	 * so callers must check the result before using it.
	 */
	public static RTSPHandler getHandler(RTMPConnection connection) {
		if (connection instanceof RTSPMinaConnection) {
			return (RTSPHandler) connection.getHandler();
		} else {
			return null;
		}
	}
	
	/**
	 * Chunk-size changes have no meaning for RTSP transport, so the event is only logged and
	 * otherwise ignored.
	 */
	@Override
	protected void onChunkSize(RTMPConnection conn, Channel channel, Header source, ChunkSize chunkSize) {
		log.info(RTSPHandlerStrings.decrypt(""));
	}

	/**
	 * Commands reaching this RTMP hook are only logged. RTSP requests are handled instead by the
	 * RTSPMarker overload of messageReceived.
	 */
	@Override
	protected void onCommand(RTMPConnection conn, Channel channel, Header source, ICommand command) {
		log.info(RTSPHandlerCallStrings.decrypt(""));
	
	}

	
	/**
	 * Pings are logged and dropped; no ping reply is sent on an RTSP connection.
	 */
	@Override
	protected void onPing(RTMPConnection conn, Channel channel, Header source, Ping ping) {
		log.info(RTSPStrings.decrypt(""));
	}

	/**
	 * Relays the shared object change straight back to the RTSP client, passing its name, version,
	 * persistence flag and events unchanged.
	 */
	public void onSharedObject(RTMPConnection conn, Channel channel, Header source, SharedObjectMessage so) {
		((RTSPMinaConnection) conn).sendSharedObjectMessage(so.getName(), so.getVersion(), so.isPersistent(), so.getEvents());
	}
		
	/**
	 * Makes sure a shared object wrapper exists for the requested name and sends the client
	 * exactly one status reply on every branch. An existing wrapper, no scope or a closed
	 * connection, a scope handler that is not a MultiThreadedApplicationAdapter, and a creation
	 * success or failure each report their own status. This must run before sharedObjectConnect,
	 * which only works on a wrapper that already exists.
	 */
	public void sharedObjectGetRemote(RTSPMinaConnection conn, JsonObject jsonobj) {
		JsonObject transaction = jsonobj.get(RTSPHandlerStrings.decrypt("")).getAsJsonObject();		
		String shared_object_name = transaction.get(RTSPHandlerStrings.decrypt("")).getAsString();
		SharedObjectMessageWrapper wrapper = null;
		wrapper = conn.getSharedObjectWrapper(shared_object_name);
		if (wrapper == null) {
			// Creating a wrapper needs both a scope and a live connection, because the wrapper is
			// built from the scope's application adapter.
			IScope sharedObjectScope = conn.getScope();
			if (sharedObjectScope != null && conn.isConnected()) {
				IScopeHandler sharedObjectHandler = sharedObjectScope.getHandler();
				if (sharedObjectHandler instanceof MultiThreadedApplicationAdapter) {
					wrapper = new SharedObjectMessageWrapper(conn, (MultiThreadedApplicationAdapter) sharedObjectHandler, shared_object_name);
					if (wrapper.createSharedObject()) {
						conn.sharedObjectStatus(shared_object_name, RTSPHandlerStrings.decrypt(""), RTSPHandlerStrings.decrypt(""), RTSPHandlerStrings.decrypt(""));
						return;
					} else {
						conn.sharedObjectStatus(shared_object_name, RTSPHandlerStrings.decrypt(""), RTSPHandlerStrings.decrypt(""), RTSPHandlerStrings.decrypt(""));
						return;
					}
				} else {
					conn.sharedObjectStatus(shared_object_name, RTSPHandlerStrings.decrypt(""), RTSPHandlerStrings.decrypt(""), RTSPHandlerStrings.decrypt(""));
					return;
				}
			} else {
				conn.sharedObjectStatus(shared_object_name, RTSPHandlerStrings.decrypt(""), RTSPHandlerStrings.decrypt(""), RTSPHandlerStrings.decrypt(""));
				return;
			}
		} else {
			conn.sharedObjectStatus(shared_object_name, RTSPHandlerStrings.decrypt(""), RTSPHandlerStrings.decrypt(""), RTSPHandlerStrings.decrypt(""));
		}		
	}
	
	/**
	 * Connects to a wrapper that an earlier get-remote call created. A null event from connect is
	 * reported as a different status from a non-null one, and an unknown name gets a third status.
	 */
	public void sharedObjectConnect(RTSPMinaConnection minaConn, JsonObject jsonobj) {
		log.info(RTSPStrings.decrypt(""));
		JsonObject transaction = jsonobj.get(RTSPStrings.decrypt("")).getAsJsonObject();		
		String shared_object_name = transaction.get(RTSPStrings.decrypt("")).getAsString();
		SharedObjectMessageWrapper wrapper = null;
		wrapper = minaConn.getSharedObjectWrapper(shared_object_name);
		if (wrapper != null) {
			Object event = wrapper.connect();
			if (event != null) {
				minaConn.sharedObjectStatus(shared_object_name, RTSPStrings.decrypt(""), RTSPStrings.decrypt(""), RTSPStrings.decrypt(""));
			} else {
				minaConn.sharedObjectStatus(shared_object_name, RTSPStrings.decrypt(""), RTSPStrings.decrypt(""), RTSPStrings.decrypt(""));
			}
		} else {
			minaConn.sharedObjectStatus(shared_object_name, RTSPStrings.decrypt(""), RTSPStrings.decrypt(""), RTSPStrings.decrypt(""));
		}		
	}
	
	/**
	 * Converts the whole JSON tree into plain maps with JSONConverter, so the wrapper receives the
	 * nested transaction as a Map. A successful send returns without any reply; only a missing
	 * wrapper or a failed send produces a status.
	 */
	public void sharedObjectSend(RTSPMinaConnection conn, JsonObject jsonobj) {
		Map<String, ?> transaction = (Map<String, ?>) JSONConverter.get(jsonobj);
		Map<String, Object> transaction_map = (Map<String, Object>) transaction.get(RTSPStrings.decrypt(""));
		String shared_object_name = transaction_map.get(RTSPStrings.decrypt("")).toString();
		SharedObjectMessageWrapper wrapper = null;
		wrapper = conn.getSharedObjectWrapper(shared_object_name);
		if (wrapper != null) {
			if (wrapper.send(transaction_map)) {
				return;
			}
		}
		conn.sharedObjectStatus(shared_object_name, RTSPStrings.decrypt(""), RTSPStrings.decrypt(""), RTSPStrings.decrypt(""));
	}
	
	/**
	 * Unlike send, this path always answers: after setProperty runs it reports one status, and a
	 * missing wrapper reports another.
	 */
	public void sharedObjectSetProperty(RTSPMinaConnection conn, JsonObject jsonobj) {
		Map<String, ?> transaction = (Map<String, ?>) JSONConverter.get(jsonobj);
		Map<String, Object> transaction_map = (Map<String, Object>) transaction.get(RTSPHandlerStrings.decrypt(""));
		String shared_object_name = transaction_map.get(RTSPHandlerStrings.decrypt("")).toString();
		SharedObjectMessageWrapper wrapper = null;
		wrapper = conn.getSharedObjectWrapper(shared_object_name);
		if(wrapper != null){
			wrapper.setProperty(transaction_map);
			conn.sharedObjectStatus(shared_object_name, RTSPHandlerStrings.decrypt(""), RTSPHandlerStrings.decrypt(""), RTSPHandlerStrings.decrypt("")); 
		} else {
			conn.sharedObjectStatus(shared_object_name, RTSPHandlerStrings.decrypt(""), RTSPHandlerStrings.decrypt(""), RTSPHandlerStrings.decrypt(""));
		}
	}
	
	/**
	 * Removes the wrapper from the connection before closing it, so a later get-remote for the
	 * same name creates a fresh wrapper instead of finding the closed one.
	 */
	public void sharedObjectClose(RTSPMinaConnection conn, JsonObject jsonobj) {
		JsonObject transaction = jsonobj.get(RTSPHandlerCallStrings.decrypt("")).getAsJsonObject();
		String shared_object_name = transaction.get(RTSPHandlerCallStrings.decrypt("")).getAsString();
		SharedObjectMessageWrapper wrapper = null;
		wrapper = conn.removeSharedObject(shared_object_name);
		if (wrapper != null) {
			wrapper.close();
			conn.sharedObjectStatus(shared_object_name, RTSPHandlerCallStrings.decrypt(""), RTSPHandlerCallStrings.decrypt(""), RTSPHandlerCallStrings.decrypt(""));
		} else {
			conn.sharedObjectStatus(shared_object_name, RTSPHandlerCallStrings.decrypt(""), RTSPHandlerCallStrings.decrypt(""), RTSPHandlerCallStrings.decrypt(""));
		}
	}
	
	public void setServer(IServer server) {
		this.server = server;
	}

	public void setStatusObjectService(StatusObjectService statusObjectService) {
		this.statusObjectService = statusObjectService;
	}
	
	
    
    /**
     * Publishes the announced SDP tracks as a Red5 broadcast stream named publishName. It throws
     * when a publish-security handler refuses or when a provider already serves the name; the
     * RECORD branch turns that exception into a refusal. If the id already belongs to a
     * non-broadcast stream, it logs and returns without publishing.
     */
    public void setupPublishStream(RTMPConnection connection, int streamId, String publishName) throws Exception {
		log.debug(RTSPStrings.decrypt(""), publishName);
		// Starts from a fixed default mode. The connection's mode attribute overrides it only when
		// that attribute is present and RTPPlugin reports recording as enabled.
		String mode = RTSPStrings.decrypt("");
        if (connection.hasAttribute(RTSPStrings.decrypt("")) && RTPPlugin.get().isRecordingEnable()) {
		    mode = connection.getAttribute(RTSPStrings.decrypt("")).toString();
			log.info(RTSPStrings.decrypt(""), mode);
        }
        IScope scope = connection.getScope();

		log.info(RTSPStrings.decrypt(""), mode);
        // Every registered publish-security handler must allow the publish. The first refusal
        // throws, so no codecs or streams have been set up when that happens.
        IStreamSecurityService security = (IStreamSecurityService) ScopeUtils.getScopeService(scope, IStreamSecurityService.class);
		if (security != null) {
			Set<IStreamPublishSecurity> handlers = security.getStreamPublishSecurity();
			for (IStreamPublishSecurity handler : handlers) {
				log.trace(RTSPStrings.decrypt(""), handler);
				if (!handler.isPublishAllowed(scope, publishName, mode)) {
					throw new Exception(RTSPStrings.decrypt(""));
				}
			}
		}
		// Binds this connection to the current thread, so Red5 calls below that read the
		// thread-local connection see this one.
		Red5.setConnectionLocal(connection);
		IoSession session = ((RTSPMinaConnection) connection).getIOSession();
		// Fetches or lazily creates the per-session flags that the track loop below sets for audio
		// and video.
		StreamingState streamingState = getStreamingState(session);
		ClientSessionAttributes attributes = ClientSessionAttributes.get(connection);
		// The formatted name is only logged. When it contains the marker, its first nine
		// characters are dropped before logging.
		String streamName = String.format(RTSPStrings.decrypt(""), scope.getPath(), scope.getName(), publishName);
		if (streamName.contains(RTSPStrings.decrypt(""))) {
			streamName = streamName.substring(9);
		}
		log.debug(RTSPStrings.decrypt(""), streamName);
		
		SessionDescription sdp = attributes.getSDP();
		// A fresh map keyed by RTP payload type replaces any codec map left on the session
		// attributes, so codecs from an earlier announce are not reused.
		Map<Integer, RTPCodec> codecMap = new HashMap<Integer, RTPCodec>();
		attributes.setCodecMap(codecMap);
		
		IoBuffer data;
        Iterator<SDPTrack> it = sdp.tracks.iterator();
        IEvent ad = null;
        IEvent vd = null;
        while (it.hasNext()) {
        	SDPTrack track = it.next();
        	// Lower-cases with Locale.US and trims so the announced media type compares equal to
        	// the SessionDescription constants whatever its case or padding.
        	String trackType = track.announcement.content.toLowerCase(Locale.US).trim();
        	log.trace(RTSPStrings.decrypt(""), trackType);
			if (SessionDescription.AUDIO.equals(trackType)) {
				streamingState.hasStreamingAudio = true;
				// The codec is picked by the track's encoding name. Its private data, fetched with
				// argument 0, is kept in ad to be dispatched after publishing starts. With two
				// audio tracks both codecs enter the map, but only the last track's private data
				// is kept.
				RTPCodec codec = RTPCodecFactory.getCodec(track.format.encoding, track);
				ad = codec.getPrivateData(0);
				codecMap.put(Integer.valueOf(track.announcement.payloadType), codec);
				// PRIVATE DATA Audio
				if (log.isDebugEnabled()) {
					// The cast to AudioData is made only to hex-dump the payload when debug
					// logging is on.
					data = ((AudioData) ad).getData();
					log.debug(RTSPStrings.decrypt(""), data.getHexDump());
		}
			} else if (SessionDescription.VIDEO.equals(trackType)) {
				streamingState.hasStreamingVideo = true;
				RTPCodec codec = RTPCodecFactory.getCodec(track.format.encoding, track);
				vd = codec.getPrivateData(0);
				codecMap.put(Integer.valueOf(track.announcement.payloadType), codec);
				// PRIVATE DATA Video
				if (log.isDebugEnabled()) {
					data = ((VideoData) vd).getData();
					log.debug(RTSPStrings.decrypt(""), data.getHexDump());
				}
			}
		}

		// Refuses a second publisher. If a broadcast scope with this name already has providers,
		// the method throws before creating any stream.
		IBroadcastScope bsScope = this.getBroadcastScope(scope, publishName);
		if (bsScope != null) {
			if (!bsScope.getProviders().isEmpty()) {
				// stream with that name is already published
				throw new Exception(RTSPStrings.decrypt(""));
			}
		}
		
        IStreamCapableConnection streamConnection = connection;
		// Reuses an existing broadcast stream for this id, or creates one when none exists. A
		// stream of another kind falls to the else branch, which returns early and also skips the
		// mux-agent discontinuity at the end.
		IClientStream stream = streamConnection.getStreamById(streamId);
		if (stream == null || stream instanceof IClientBroadcastStream) {
			if (stream == null) {
				stream = streamConnection.newBroadcastStream(streamId);
			}
			broadcastStream = (IClientBroadcastStream) stream;
			this.scope = scope;
			log.info(RTSPStrings.decrypt(""), streamConnection.getHost(), scope.getName());
			connection.setAttribute(RTSPStrings.decrypt(""), scope);
			broadcastStream.setPublishedName(publishName);
			broadcastStream.setBroadcastStreamPublishName(publishName);

			ClientBroadcastStream clientStream = (ClientBroadcastStream) stream;
			((RTSPMinaConnection) connection).setStream(clientStream);
			
			// The provider service is looked up as a bean in the scope's context. Only a
			// successful registration adds this handler as pipe listener, binds the stream to the
			// broadcast scope and registers that scope with the connection.
			IProviderService providerService = (IProviderService) connection.getScope().getContext().getBean(RTSPStrings.decrypt(""));
            if (providerService.registerBroadcastStream(connection.getScope(), publishName, (IClientBroadcastStream) stream)) {
            	log.info(RTSPStrings.decrypt(""), publishName);
                bsScope = scope.getBroadcastScope(publishName);
                bsScope.addPipeConnectionListener(this);
                bsScope.setClientBroadcastStream((IClientBroadcastStream) stream);
                ((BaseConnection) connection).registerBasicScope(bsScope);
                log.debug(RTSPStrings.decrypt(""), bsScope.getPath());
            }
            log.debug(RTSPStrings.decrypt(""), mode, RTPPlugin.get().isRecordingEnable());
            // The stream is started before recording and before startPublishing, so saveAs acts on
            // a running stream.
            clientStream.start();
            // The two recognised modes differ only in saveAs's append flag: false starts a new
            // recording, while true appends to an existing one. A recording failure is only
            // logged, and publishing goes on.
            if (RTSPStrings.decrypt("").equals(mode)) {
                try {
                	clientStream.saveAs(publishName, false);
                } catch (Exception e1) {
                	log.warn(RTSPStrings.decrypt(""), e1);
                }
            } else if (RTSPStrings.decrypt("").equals(mode)) {
                try {
                	clientStream.saveAs(publishName, true);
                } catch (Exception e1) {
                	log.warn(RTSPStrings.decrypt(""), e1);
                }
            }
            // The audio and video flags gathered from the SDP tracks decide whether AAC audio and
            // AVC video codec info is marked present on the stream.
            StreamCodecInfo codecInfo = (StreamCodecInfo) clientStream.getCodecInfo();
            if (streamingState.hasStreamingAudio) {
            	codecInfo.setAudioCodec(new AACAudio());
            	codecInfo.setHasAudio(true);
			}
			if (streamingState.hasStreamingVideo) {
				codecInfo.setVideoCodec(new AVCVideo());
				codecInfo.setHasVideo(true);
			}
            // Metadata is dispatched right after publishing starts, before the codec private data,
            // so that consumers receive it first.
            clientStream.startPublishing();
            // Dispatch Metadata as first thing...
            Map<Object, Object> metadata = (Map<Object, Object>) sdp.getMetadata();
            if (metadata != null) {
            	// The 64-byte buffer grows as needed. The action name is written as an AMF string,
            	// followed by the metadata map, and then the buffer is flipped for reading.
            	IoBuffer buf = IoBuffer.allocate(64);
            	buf.setAutoExpand(true);
            	Output mout = new Output(buf);
            	mout.writeString(RTSPStrings.decrypt(""));
            	mout.writeMap(metadata);
            	mout.buf().flip();
            	Notify notify = new Notify(mout.buf());
				notify.retain();
            	notify.setAction(RTSPStrings.decrypt(""));
            	notify.setHeader(new Header());
            	// RTMP data message type 18 marks this Notify as a script data (metadata) message
            	// on the given stream id, at timestamp 0.
            	notify.getHeader().setDataType((byte) 18);
            	notify.getHeader().setStreamId(streamId);
            	notify.setTimestamp(0);
            	
            	// The same Notify goes both to the connection's event listener and into the
            	// broadcast stream.
            	attributes.getConnection().notifyEvent(notify);                	
            	clientStream.dispatchEvent(notify);
			}			
            // PRIVATE DATA Audio
            if (ad != null) {
            	try {
            		clientStream.dispatchEvent(ad);
				} catch (Exception e2) {
					if (log.isDebugEnabled()) {
						log.warn(RTSPStrings.decrypt(""), e2);
					}
				}
			}
            // PRIVATE DATA Video
            if (vd != null) {
            	try {
            		clientStream.dispatchEvent(vd);
				} catch (Exception e2) {
					if (log.isDebugEnabled()) {
						log.warn(RTSPStrings.decrypt(""), e2);
					}
				}
			}
        } else {
        	log.info(RTSPStrings.decrypt(""), stream != null, stream instanceof IClientBroadcastStream);
        	return;
        }
        
        // Notify the mux agent of the discontinuity
        attributes.getConnection().getMuxAgent().discontinuity();
	}
	
	
    /**
     * Returns the named broadcast scope, or null when the name is missing or belongs to a basic
     * scope of another type.
     */
    public IBroadcastScope getBroadcastScope(IScope scope, String name) {
		log.debug(RTSPHandlerCallStrings.decrypt(""));
		IBasicScope basicScope = scope.getBasicScope(ScopeType.BROADCAST, name);
		if (basicScope instanceof IBroadcastScope) {
			log.debug(RTSPHandlerCallStrings.decrypt(""));
			return (IBroadcastScope) basicScope;
		} else {
			log.debug(RTSPHandlerCallStrings.decrypt(""));
			return null;
		}
	}
	
	/**
	 * RTP, RTCP, data and TCP-transport messages pass through untouched here. Only RTSP messages
	 * reach the dispatch below.
	 */
	public void messageReceived(RTMPConnection conn, RTSPMarker message) {
		if (message instanceof DataPacket) {

		} else if (message instanceof RTPPacket) {
			
		} else if ((message instanceof RTPStreamPacket)) {

		} else if ((message instanceof RTCPPacket)) {

		} else if ((message instanceof TCPTransportHeader)) {

		} else {
			if (conn != null) {
				log.debug(RTSPHandlerStrings.decrypt(""), conn);
				RTSPMessage request = (RTSPMessage) message;
				RTSPMessage response = null;
				if (request != null && request instanceof RTSPMessage) {	        			
					RTSPMessage rtspRequest = (RTSPMessage) request; 
					
	    			// Messages without a request line, such as responses, are logged and dropped
	    			// without any reply.
	    			if (!(rtspRequest.getRequestLine() instanceof RTSPRequestLine)) {
	    				log.debug(RTSPHandlerStrings.decrypt(""), rtspRequest.toString());
	    				return;
	    			}
	    			// XXX rtspRequest should be validated here
	        		
	        		if (rtspRequest.getHeaders().containsKey(RTSPHandlerStrings.decrypt(""))) {
	        			log.debug(RTSPHandlerStrings.decrypt(""), rtspRequest.getHeaders().get(RTSPHandlerStrings.decrypt("")));
	        			ClientSessionAttributes attributes = ClientSessionAttributes.get(conn);
	        			attributes.setUserAgent(rtspRequest.getHeaders().get(RTSPHandlerStrings.decrypt("")).toString());
	        		}
	        		
	        		RTSPMethod method = rtspRequest.getRequestLine().getMethod();
	        		log.debug(RTSPHandlerStrings.decrypt(""), method, rtspRequest.getMessageBody());
        			Number streamId = null;
        			// The connection's mode attribute gates both ANNOUNCE and RECORD, which are
        			// allowed only when it contains a particular marker. Otherwise ANNOUNCE is
        			// answered with an error status line, and RECORD closes the connection.
        			Object mode = conn.getAttribute(RTSPHandlerStrings.decrypt(""));
	        		switch (method) {
	        		
	        		case LICENSE:
	        			handler = new LicenseHandler();
	        			break;

	        		case DESCRIBE:
	        			handler = new DescribeHandler();
	        			break;
	        		
	        		case ANNOUNCE:
	        			if (mode != null && mode.toString().indexOf(RTSPHandlerStrings.decrypt("")) >= 0) {
	        				handler = new AnnounceHandler();
		        			break;
	        			} else {
	        				response = new RTSPMessage(MessageType.RESPONSE);
	        				response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, RTSPHandlerStrings.decrypt(""), (String) RTSPStatusCodes.getStatusCodes().get(RTSPHandlerStrings.decrypt(""))));	        				
	        				((RTSPMinaConnection) conn).write(response, true);
	        				return;
	        			}

	        		case GET_PARAMETER:
	        			handler = new GetParameterHandler();
	        			break;

	        		case OPTIONS:
	        			handler = new OptionHandler(server);
	        			break;

	        		case PAUSE:
	        			handler = new PauseHandler();
	        			break;

	        		case PLAY:
	        			handler = new PlayHandler();
	        			break;

	        		case RECORD:
	        			if (mode != null && mode.toString().indexOf(RTSPHandlerStrings.decrypt("")) >= 0) {
		        			// A new stream id is reserved and stored on the connection before
		        			// publishing. The mode attribute is overwritten from the request
		        			// header when present, or set to a default otherwise.
		        			streamId = conn.reserveStreamId().intValue();
		        			conn.setStreamId(streamId);
		        			if (rtspRequest.getHeaders().containsKey(RTSPHandlerStrings.decrypt(""))) {
		        				conn.setAttribute(RTSPHandlerStrings.decrypt(""), rtspRequest.getHeaders().get(RTSPHandlerStrings.decrypt("")).toString().trim());
		        			} else {
		        				conn.setAttribute(RTSPHandlerStrings.decrypt(""), RTSPHandlerStrings.decrypt(""));
		        			}
		        			String name = rtspRequest.getRequestLine().getRequestURI().getStreamName();
		        			boolean exist = false;
		        			// Any exception from setupPublishStream, such as a refused publish or
		        			// a name already in use, is turned into exist = true. RecordHandler
		        			// then answers, and the connection is closed after the reply.
		        			try {
		        				setupPublishStream(conn, streamId.intValue(), name);
		        			} catch (Exception e) {
		        				log.debug("", e);
		        				exist = true;
		        			}
		        			handler = new RecordHandler(streamId.intValue(), exist);
	        			} else {
	        				conn.close();
	        				return;
	        			}
	        			break;

	        		case REDIRECT:
	        			handler = new RedirectHandler();
	        			break;

	        		case SETUP:
	        			handler = new SetupHandler();
	        			break;

	        		case SET_PARAMETER:
	        			handler = new SetParameterHandler();
	        			break;

	        		case TEARDOWN:
	        			handler = new TeardownHandler();
	        			break;
	        		default:	        			
	        			break;
	        		}
	    			// Every non-returning branch above has assigned handler before this call,
	    			// which builds the response from the server, connection and request.
	    			response = handler.handle(server, conn, rtspRequest);
	    			// A record that could not be published gets its reply written and the
	    			// connection closed at once, so the normal write below is skipped.
	    			if ((handler instanceof RecordHandler) && ((RecordHandler) handler).isStreamExists()) {
	    				((RTSPMinaConnection) conn).write(response, false);
						((RTSPMinaConnection) conn).close();
	    				return;
	    			}
    				((RTSPMinaConnection) conn).write(response, true);
					// For PLAY, the initial RTCP packets follow the response. Only non-live plays
					// start a play thread; live playback is fed by the broadcast.
					if (handler instanceof PlayHandler) {
					    ((PlayHandler) handler).writeInitialRTCPPackets((RTSPMinaConnection) conn);
					    if (!((PlayHandler) handler).isLive()) {
					        ((PlayHandler) handler).getPlayThread().start();
					    }
					}
				}
			}
        }
    }    
	
	/**
	 * Handles only Invoke packets. Stream-related actions go to the scope's IStreamService, with
	 * StreamService as the default, and a completed createStream stores its result as a connection
	 * attribute. Every other method goes through the scope handler.
	 */
	public void messageReceived(RTMPConnection conn, Packet packet) {
        log.trace(RTSPHandlerCallStrings.decrypt(""), packet);
        if (packet.getMessage() instanceof Invoke) {
			final IServiceCall call = ((Invoke) packet.getMessage()).getCall();
			String methodName = call.getServiceMethodName();
			StreamAction action = StreamAction.getEnum(methodName);
			log.debug(RTSPHandlerCallStrings.decrypt(""), call, methodName);
			switch (action) {
			case CREATE_STREAM:
			case PUBLISH:
			case INIT_STREAM:
			case CLOSE_STREAM:
			case RELEASE_STREAM:
			case DELETE_STREAM:
			case PLAY:
			case PLAY2:
			case SEEK:
			case PAUSE:
			case PAUSE_RAW:
			case RECEIVE_VIDEO:
			case RECEIVE_AUDIO:
				IStreamService service = (IStreamService) ScopeUtils.getScopeService(conn.getScope(), IStreamService.class, StreamService.class);
				try {
					log.debug(RTSPHandlerCallStrings.decrypt(""), new Object[] { call, conn, service });
					boolean pendingCall = invokeCall(conn, call, service);
					// The result is read only when the invoker reports success and the call is a
					// pending call that can carry a result.
					if (pendingCall && (call instanceof IPendingServiceCall)) {
						IPendingServiceCall pc = (IPendingServiceCall) call;
						log.debug(RTSPHandlerCallStrings.decrypt(""), methodName);
						switch (action) {
						case CREATE_STREAM:
							Object result = pc.getResult();
							log.debug(RTSPHandlerCallStrings.decrypt(""), result);
							conn.setAttribute(RTSPHandlerCallStrings.decrypt(""), result);
							break;

						}
					}
				} catch (Throwable ex) {
					log.error(RTSPHandlerCallStrings.decrypt(""), methodName, ex);
				}				
				break;
			default:
				invokeCall(conn, call);
			}
		}		
	}
	
	/**
	 * A null connection makes both invoke overloads silently do nothing.
	 */
	public void invoke(RTMPConnection conn, String name, Object[] params) {
		log.trace(RTSPStrings.decrypt(""), new Object[] { name, params });
		if (conn != null) {
			conn.invoke(name, params);
		}
	}
	
	public void invoke(RTMPConnection conn, String name, Object[] params, IPendingServiceCallback cb) {
		log.trace(RTSPHandlerStrings.decrypt(""), new Object[] { name, params, cb });		
		if (conn != null) {
			conn.invoke(name, params, cb);
		}
	}
	
	/**
	 * Invokes the call against the given service object through the scope context's service
	 * invoker, returning the invoker's success flag.
	 */
	protected boolean invokeCall(RTMPConnection conn, IServiceCall call, Object service) {
		IScope scope = conn.getScope();
		IContext context = scope.getContext();
		log.debug(RTSPSideStreamStrings.decryptString(""), scope, context);
		log.debug(RTSPSideStreamStrings.decryptString(""), service);
		IServiceInvoker invoker = context.getServiceInvoker();
		return invoker.invoke(call, service);
	}
	
	/**
	 * When the scope has a handler, that handler may veto the call; a refused call returns quietly
	 * without invoking. Otherwise the call is invoked with the scope itself as the target service.
	 */
	protected void invokeCall(RTMPConnection conn, IServiceCall call) {
		IScope scope = conn.getScope();
		if (scope.hasHandler()) {
			IScopeHandler handler = scope.getHandler();
			log.debug(RTSPStrings.decrypt(""), scope, handler);
			if (!handler.serviceCall(conn, call)) {
				// XXX: What should we do when the call is not
				// allowed?
				return;
			}
		}

		IContext context = scope.getContext();
		log.debug(RTSPStrings.decrypt(""), context);
		IServiceInvoker invoker = context.getServiceInvoker();
		invoker.invoke(call, scope);
	}
	
	
	 /**
	  * Lazily creates the state on first use and stores it on the I/O session, so every later call
	  * for the same session returns the same instance.
	  */
	 public StreamingState getStreamingState(IoSession session) {
	    	if (!session.containsAttribute(RTSPHandlerCallStrings.decrypt(""))) {
	    		session.setAttribute(RTSPHandlerCallStrings.decrypt(""), new StreamingState());	    		
	    	}
	    	return (StreamingState) session.getAttribute(RTSPHandlerCallStrings.decrypt(""));
    	}
	
	
	/**
	 * Closes the TCP transport handler stored on the session, if any, then stops the published
	 * stream. Clearing the field makes a second call leave the stream alone.
	 */
	public void closeStreams(RTSPMinaConnection conn) {
		log.debug(RTSPHandlerStrings.decrypt(""), conn);
		TCPTransportHandler transportHandler = (TCPTransportHandler) conn.getIOSession().getAttribute(RTSPHandlerStrings.decrypt(""));
		if (transportHandler != null) {
			transportHandler.close();
		}
		String streamName = "";
		if (broadcastStream != null) {
			log.debug(RTSPHandlerStrings.decrypt(""));
			broadcastStream.stop();
			broadcastStream = null;
			log.debug(RTSPHandlerStrings.decrypt(""), streamName);
		}
		log.debug(RTSPHandlerStrings.decrypt(""), conn, streamName);
	}


	/**
	 * Every pipe connection event type falls to the empty default, so these events have no effect.
	 */
	@Override
	public void onPipeConnectionEvent(PipeConnectionEvent event) {
		 switch (event.getType()) {
           default:              
       }
		
	}

	public void onException() {
		
	}
	
	/**
	 * Only BMInvoke messages are handled. The method name selects one of five shared-object
	 * operations, and any other name or message type is ignored. Each branch reads the first
	 * parameter's value as text, discards everything from the last occurrence of a marker onward,
	 * parses the rest as a JSON object, and passes that to the matching operation.
	 */
	public void onSharedObject(RTSPMinaConnection connection, BMExternalisable message) {
		log.debug(RTSPStrings.decrypt(""), message);
		if (message instanceof BMInvoke) {
			BMInvoke invokeMessage = (BMInvoke) message;
			if(invokeMessage.getMethodName().equals(RTSPStrings.decrypt(""))){
				JsonParser parser = new JsonParser();								
				String paramString = invokeMessage.getParams()[0].getValue().toString();
				// When the marker is absent, lastIndexOf returns -1 and the whole string is
				// parsed; otherwise the text from the marker on is cut off.
				int idx = paramString.lastIndexOf(RTSPStrings.decrypt(""));				
				if(idx> -1 ){
					paramString = paramString.substring(0,idx);
				}
				JsonObject jsonobj = parser.parse(paramString).getAsJsonObject();
				sharedObjectGetRemote(connection, jsonobj);
			}else if(invokeMessage.getMethodName().equals(RTSPStrings.decrypt(""))){
				JsonParser parser = new JsonParser();								
				String paramString = invokeMessage.getParams()[0].getValue().toString();
				int idx = paramString.lastIndexOf(RTSPStrings.decrypt(""));				
				if(idx> -1 ){
					paramString = paramString.substring(0,idx);
				}
				JsonObject jsonobj = parser.parse(paramString).getAsJsonObject();
				sharedObjectConnect(connection, jsonobj);
			}else if(invokeMessage.getMethodName().equals(RTSPStrings.decrypt(""))){
				JsonParser parser = new JsonParser();								
				String paramString = invokeMessage.getParams()[0].getValue().toString();
				int idx = paramString.lastIndexOf(RTSPStrings.decrypt(""));				
				if(idx> -1 ){
					paramString = paramString.substring(0,idx);
				}
				JsonObject jsonobj = parser.parse(paramString).getAsJsonObject();
				sharedObjectSend(connection, jsonobj);
			}else if(invokeMessage.getMethodName().equals(RTSPStrings.decrypt(""))){
				JsonParser parser = new JsonParser();								
				String paramString = invokeMessage.getParams()[0].getValue().toString();
				int idx = paramString.lastIndexOf(RTSPStrings.decrypt("")); 				
				if(idx> -1 ){
					paramString = paramString.substring(0,idx);
				}
				JsonObject jsonobj = parser.parse(paramString).getAsJsonObject();
				sharedObjectSetProperty(connection, jsonobj);
			}else if(invokeMessage.getMethodName().equals(RTSPStrings.decrypt(""))){
				JsonParser parser = new JsonParser();								
				String paramString = invokeMessage.getParams()[0].getValue().toString();
				int idx = paramString.lastIndexOf(RTSPStrings.decrypt("")); 				
				if(idx> -1 ){
					paramString = paramString.substring(0,idx);
				}
				JsonObject jsonobj = parser.parse(paramString).getAsJsonObject();
				sharedObjectClose(connection, jsonobj);
			}			
			

		}		

	}
	

}

/*
 * Publishes a broadcast stream into a Red5 scope with no real client behind it. Connect and
 * Connect2 fetch a ProStream bean, attach it to a new ConnectorShell that has joined the scope,
 * and name it. They then put the name past the publish-security handlers and register the stream
 * with the provider service, returning the stream or null. Connect also declares AAC audio and AVC
 * video, while Connect2 passes caller parameters to the scope connect. Close reverses this by
 * leaving the scope, deleting stream id 1 and closing the stream, and the shell itself discards
 * every write.
 */
package com.veldano.server.stream.util.restreamer;

import com.veldano.override.ProStream;
import com.veldano.server.stream.restreamer.IConnectorShell;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.codec.AACAudio;
import org.red5.codec.AVCVideo;
import org.red5.codec.StreamCodecInfo;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.service.IStreamSecurityService;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.red5.server.api.stream.IStreamService;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.scope.Scope;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.stream.IProviderService;
import org.red5.server.stream.StreamService;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Dummy connection used to publish a broadcast stream into a scope.
*/
public class ConnectorShell extends RTMPConnection implements IStreamCapableConnection, IConnectorShell {
	
	private static final Logger log = LoggerFactory.getLogger(ConnectorShell.class);
	
	/**
	 * Parameters given to Connect2; Connect never stores any, so getConnectCallParams returns null
	 * for its connections.
	 */
	private Object[] connectParams;

	// Joins RTSPCameraClient's ConnectorShell.StringCipher calls to this package's string decoder.
	static final class StringCipher { static final String decode(Object s) { return com.veldano.server.stream.util.restreamer.StringCipher.decode(s); } }
	
	/**
	 * A null stream is ignored; otherwise the stream's connection leaves its scope before the
	 * stream is deleted and closed.
	 */
	public static void Close(ClientBroadcastStream stream){
		if(stream!=null){

			//Disconnecting from scope
			stream.getScope().disconnect(stream.getConnection());

			//Deleting stream
			IStreamService streamService = (IStreamService) ScopeUtils.getScopeService(stream.getScope(), IStreamService.class, StreamService.class);
			
			if (streamService != null) {
				// deleteStream runs with the stream's connection as the thread's current Red5
				// connection; its exceptions are swallowed, so the local is still cleared and the
				// stream still closed, and id 1 matches the id both Connect methods assign.
				Red5.setConnectionLocal(stream.getConnection());
				try{
					streamService.deleteStream(stream.getConnection(), 1);
				}catch (Exception e){}
				Red5.setConnectionLocal(null);
			}
			
			stream.close();
		}
		
	}
	
	/**
	 * Same as Connect2 with an empty parameter array.
	 */
	public static ClientBroadcastStream Connect2(IScope scope, String streamName){
		Object params[] = new Object[] {};
		return Connect2(scope,streamName,params);
	}
	
	public static ClientBroadcastStream Connect2(IScope scope, String streamName,Object params[]){
		
		ProStream stream = null;
		try {
			// The bean is fetched by a decoded name and cast to ProStream; a failed lookup or cast
			// lands in the catch and gives null.
			stream = (ProStream)scope.getContext().getBean(StringCipher.decode(""));
			ConnectorShell dummyConnection = new ConnectorShell(null, (Scope)scope);
			dummyConnection.storeConnectParams(params);
			// The dummy connection becomes the thread's current connection before it joins the
			// scope with the stored params.
			Red5.setConnectionLocal(dummyConnection);
			scope.connect(dummyConnection, params);
			stream.getCodecInfo();
			stream.setScope(scope);
			stream.setStreamId(1);
			stream.setConnection(dummyConnection);
			stream.setPublishedName(streamName);
			stream.setName(streamName);
			stream.setBroadcastStreamPublishName(streamName);
			
			// Each publish-security handler must allow the name; the first refusal returns null,
			// and with no security service no check is made.
			IStreamSecurityService security = (IStreamSecurityService) ScopeUtils.getScopeService(scope, IStreamSecurityService.class);
			boolean isBadName = false;
			if (security != null) {
				Set<IStreamPublishSecurity> handlers = security.getStreamPublishSecurity();
				for (IStreamPublishSecurity publishSecurity : handlers) {
					isBadName = !publishSecurity.isPublishAllowed(scope, streamName, StringCipher.decode(""));
					if (isBadName) {
						return null;
					}
				}
			}
			IProviderService providerService = (IProviderService) scope.getContext().getBean(StringCipher.decode(""));
			IBroadcastScope broadcastScope = null;
			// Only a stream the provider accepts is attached to its broadcast scope; a refused
			// registration returns null.
			if (providerService.registerBroadcastStream(scope, streamName, stream)) {
				broadcastScope = scope.getBroadcastScope(streamName);
				broadcastScope.setClientBroadcastStream(stream);
			} else {
				return null;
			}
		}catch(Exception e){
			log.warn(StringCipher.decode(""), e);
			return null;
		}
		return stream;
		
	}
	
	private void storeConnectParams(Object[] params){
		connectParams = params;
	}
	
	public Object[] getConnectCallParams(){
		return connectParams;
	}
	
	/**
	 * Like Connect2 but with no connect parameters, and it declares AAC audio and AVC video on the
	 * stream's codec info before publishing.
	 */
	public static ClientBroadcastStream Connect(IScope scope, String streamName){
		ProStream stream = null;
		try {
			stream = (ProStream)scope.getContext().getBean(StringCipher.decode(""));
			ConnectorShell dummyConnection = new ConnectorShell(null, (Scope)scope);
			Red5.setConnectionLocal(dummyConnection);
			scope.connect(dummyConnection);
			
			// getCodecInfo must return a StreamCodecInfo here, or the cast fails and Connect
			// returns null.
			StreamCodecInfo sci = (StreamCodecInfo)stream.getCodecInfo();
			sci.setAudioCodec(new AACAudio());
			sci.setHasAudio(true);	
			sci.setVideoCodec(new AVCVideo());
			sci.setHasVideo(true);
			stream.setScope(scope);
			stream.setStreamId(1);
			stream.setConnection(dummyConnection);
			stream.setPublishedName(streamName);
			stream.setName(streamName);
			stream.setBroadcastStreamPublishName(streamName);
			
			IStreamSecurityService security = (IStreamSecurityService) ScopeUtils.getScopeService(scope, IStreamSecurityService.class);
			boolean isBadName = false;
			if (security != null) {
				Set<IStreamPublishSecurity> handlers = security.getStreamPublishSecurity();
				for (IStreamPublishSecurity publishSecurity : handlers) {
					isBadName = !publishSecurity.isPublishAllowed(scope, streamName, StringCipher.decode(""));
					if (isBadName) {
						return null;
					}
				}
			}
			IProviderService providerService = (IProviderService) scope.getContext().getBean(StringCipher.decode(""));
			IBroadcastScope broadcastScope = null;
			if (providerService.registerBroadcastStream(scope, streamName, stream)) {
				broadcastScope = scope.getBroadcastScope(streamName);
				broadcastScope.setClientBroadcastStream(stream);
			} else {
				return null;
			}
		}catch(Exception e){
			log.warn(StringCipher.decode(""), e);
			return null;
		}
		return stream;
	}

	
	/**
	 * Creates connection with client id
	 *
	 * @param clientId client id
	 */
	public ConnectorShell(String clientId) {
		super(clientId);
	}
	
	/**
	 * Binds the inherited scope field without joining the scope; Connect and Connect2 call
	 * scope.connect themselves.
	 */
	public ConnectorShell(String clientId, Scope scope){
		super(clientId);
		this.scope = scope;
	}
	
	public void setScope(Scope scope){
		this.scope = scope;
	}

	/** {@inheritDoc} */
	@Override
	protected void onInactive() {}

	/** {@inheritDoc} */
	@Override
	public void write(Packet out) {}

	/** {@inheritDoc} */
	@Override
	public void writeRaw(IoBuffer out) {}

	/** {@inheritDoc} */
	@Override
	public boolean isIdle() {
		// Reports the connection as never idle.
		return false;
	}
	
	public Map<String, Object> getConnectParams(){
		// Returns a new empty map on each call, unrelated to the params stored by Connect2.
		return new HashMap<String, Object>();
	}

}

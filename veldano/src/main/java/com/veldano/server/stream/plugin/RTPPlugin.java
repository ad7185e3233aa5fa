/*
 * Runs an RTSP server inside a Red5 plugin: doStartProPlugin switches to a nested Spring context,
 * registers the plugin as publish security on application scopes, adds an RTSP side-stream
 * factory, and binds a MINA socket acceptor with the configured socket settings. The static
 * instance and sideStreams map give other code one shared plugin and a registry of active side
 * streams by id. The tuning setters take effect only if called before start, since their values
 * are read once when the acceptor is built. doStopProPlugin unbinds and disposes the acceptor.
 */
package com.veldano.server.stream.plugin;

import com.veldano.override.ProStream;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.stream.rtsp.RTSPCodecFactory;
import com.veldano.server.stream.rtsp.RTSPHandler;
import com.veldano.server.stream.rtsp.RTSPMinaIOHandler;
import com.veldano.server.stream.rtsp.RTSPSideStream;
import com.veldano.server.stream.rtsp.RTSPSideStreamFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.red5.server.Server;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.red5.server.net.rtmp.status.StatusObjectService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Acts as its own IStreamPublishSecurity, so every application adapter it registers with consults
 * isPublishAllowed below.
 */
public class RTPPlugin extends VeldaNoPlugin implements IStreamPublishSecurity,  ApplicationContextAware {
	static Logger logger = LoggerFactory.getLogger(RTPPlugin.class);

	/**
	 * Set by the constructor, so it holds whichever instance was constructed last and stays null
	 * until one is.
	 */
	static RTPPlugin instance;

	public static RTPPlugin get() {
		return instance;
	}
	
	/**
	 * Throws NullPointerException if no plugin has been constructed yet, because get() returns
	 * null then.
	 */
	public static Server getRed5() {
		return get().getServer();
	}
	
	public static ApplicationContext getRed5Context() {
		return get().getContext();
	}
	
	/**
	 * Static, so the registry is shared by every instance; keys are side-stream ids.
	 */
	static ConcurrentMap<String, RTSPSideStream> sideStreams = new ConcurrentHashMap<String, RTSPSideStream>();
	
	private NioSocketAcceptor acceptor;
	private int backlog = 32;
	/**
	 * 64 * 0x400 = 65536 bytes.
	 */
	private int sendBufferSize = 64*0x400;
	private int receiveBufferSize = 64*0x400;
	private boolean tcpNoDelay = true;
	private int readerIdleTime = 2;
	private int trafficClass = 24;
	private RTSPMinaIOHandler ioHandler;
    private int throughputCalcInterval=1;
    /**
     * Twice the core count, for example 8 processors on a 4-core machine.
     */
    private int ioThreads = Runtime.getRuntime().availableProcessors()*2;
	
	public static final String version = RTPPluginStrings.lookup("");
	
	private int port;
	private boolean recordingEnable = false;
	
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public RTPPlugin() {
		instance = this;
	}

	public ApplicationContext getContext() {
		return context;
	}
	
	/**
	 * The license value is stored as well as forwarded, so the ioHandler created later at start
	 * also gets it; either order of start and validation reaches the handler.
	 */
	@Override
	public void setValidatedLicense(String v) {
		this.valid = v;
		if (ioHandler != null) {
			ioHandler.setValidated(v);
		}
	}

	@Override
	public void doStartProPlugin(FileSystemXmlApplicationContext context) throws IOException {
		String manifest = getManifestValue(RTPPluginStrings.lookup(""));
		logger.info(RTPPluginStrings.lookup(""), (manifest != null) ? manifest : RTPPluginStrings.lookup(""));
		logger.info(RTPPluginStrings.lookup(""), port, recordingEnable);
		RTSPHandler rtspHandler = new RTSPHandler();
		
		// Replaces the plugin's context with a nested ApplicationContext bean; the getBean call
		// below and getContext() then resolve against that nested context.
		this.context = (ApplicationContext)this.context.getBean(RTPPluginStrings.lookup(""));
		
		this.registerPublishSecurity();
		
		ProStream.addSideStreamFactory(new RTSPSideStreamFactory());
		rtspHandler.setStatusObjectService((StatusObjectService) this.context.getBean(RTPPluginStrings.lookup("")));
		
		rtspHandler.setServer(server);
		
		ioHandler = new RTSPMinaIOHandler();
		ioHandler.setValidated(valid);
		ProtocolCodecFilter protocolCodecFilter = new ProtocolCodecFilter(new RTSPCodecFactory());
		DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
		chain.addFirst(RTPPluginStrings.lookup(""), protocolCodecFilter);
		// The acceptor uses ioThreads I/O processors, so changes to ioThreads after this line have
		// no effect.
		acceptor = new NioSocketAcceptor(ioThreads);
		acceptor.setFilterChainBuilder(chain);
		// set the close on deactivation flag
		acceptor.setCloseOnDeactivation(true);
		acceptor.setBacklog(backlog);
		acceptor.setHandler(ioHandler);
		acceptor.setReuseAddress(true);
		
		SocketSessionConfig sessionConfig = acceptor.getSessionConfig();
		sessionConfig.setReuseAddress(true);
		sessionConfig.setTcpNoDelay(tcpNoDelay);
		sessionConfig.setSendBufferSize(sendBufferSize);
		sessionConfig.setReceiveBufferSize(receiveBufferSize);
		// The largest read buffer matches the socket receive buffer, so each read is bounded by
		// receiveBufferSize.
		sessionConfig.setMaxReadBufferSize(receiveBufferSize);
		sessionConfig.setThroughputCalculationInterval(throughputCalcInterval);
		sessionConfig.setReaderIdleTime(readerIdleTime);
		sessionConfig.setKeepAlive(false);
		sessionConfig.setTrafficClass(trafficClass);
			
		logger.info(RTPPluginStrings.lookup(""),
				new Object[] { ioThreads, backlog, tcpNoDelay,
						sendBufferSize, receiveBufferSize });

		// A port of 0 asks the OS for an ephemeral port; a port already taken makes bind throw and
		// start fail.
		acceptor.bind(new InetSocketAddress(port));	
	}

	// Registers this plugin as publish security on every application scope already present
	private void registerPublishSecurity() {
		// The listener is added to the server before the existing scopes are walked below.
		PublishSecurityScopeListener scopeLookupListener = new PublishSecurityScopeListener(this, this);
		this.server.addListener(scopeLookupListener);
		Iterator<IGlobalScope> globalScopesIter = this.server.getGlobalScopes();
		while (globalScopesIter.hasNext()) {
			IGlobalScope globalScope = globalScopesIter.next();
			Set<String> rootScopes = globalScope
					.getBasicScopeNames(ScopeType.APPLICATION);
			logger.debug(RTPPluginStrings.lookup(""), rootScopes.size());
					

			for (String key : rootScopes) {
				logger.info(RTPPluginStrings.lookup(""), key);
				IScope rootScope = (IScope) globalScope.getBasicScope(
						ScopeType.APPLICATION, key);
				if (rootScope != null) {
					// The cast assumes the handler is a MultiThreadedApplicationAdapter; a handler
					// of another type throws ClassCastException here.
					MultiThreadedApplicationAdapter handler = (MultiThreadedApplicationAdapter) rootScope
							.getHandler();
					if (handler != null) {
						handler.registerStreamPublishSecurity(this);
					}
				}
			}
		}
	}
	
	@Override
	public void doStopProPlugin() throws Exception {
		logger.info(RTPPluginStrings.lookup(""));
		if (acceptor != null) {
			acceptor.unbind();
			acceptor.dispose(false);
		}
	}
	@Override
	public String getName() {
		return RTPPluginStrings.lookup("");
	}
	public boolean isRecordingEnable() {
		return recordingEnable;
	}

	public void setRecordingEnable(boolean recordingEnable) {
		this.recordingEnable = recordingEnable;
	}

	@Override
	public void activateCluster() {
		
	}
	
	@Override
	public boolean isPublishAllowed(IScope scope, String name, String mode) {
		logger.debug(RTPPluginStrings.lookup(""), scope.getName(), name);
		return true;
	}

	/**
	 * A stream whose id is already present replaces the old entry without onRemove being called on
	 * it; if onActivate throws, the new stream stays registered.
	 */
	public void activateSideStream(RTSPSideStream sideStream) throws Exception {
		sideStreams.put(sideStream.getId(), sideStream);
		sideStream.onActivate();
	}
	/**
	 * Removal is by id, so onRemove runs once at most; a second call, or a call for an unknown id,
	 * does nothing.
	 */
	public void removeListing(RTSPSideStream sideStream) {
		RTSPSideStream sideStreamRemoved = sideStreams.remove(sideStream.getId());
		if (sideStreamRemoved != null) {
			sideStreamRemoved.onRemove();
		}
	}

	public int getBacklog() {
		return backlog;
	}

	/**
	 * This and the other tuning setters below only change fields read in doStartProPlugin; calling
	 * them after start leaves the bound acceptor unchanged.
	 */
	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public int getReaderIdleTime() {
		return readerIdleTime;
	}

	public void setReaderIdleTime(int readerIdleTime) {
		this.readerIdleTime = readerIdleTime;
	}

	public int getTrafficClass() {
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass) {
		this.trafficClass = trafficClass;
	}

	public int getThoughputCalcInterval() {
		return throughputCalcInterval;
	}

	public void setThoughputCalcInterval(int throughputCalcInterval) {
		this.throughputCalcInterval = throughputCalcInterval;
	}

	public int getIoThreads() {
		return ioThreads;
	}

	public void setIoThreads(int ioThreads) {
		this.ioThreads = ioThreads;
	}

}

package com.veldano.server.stream;

import com.veldano.license.LicenseManager;
import com.veldano.server.secondscreen.session.ISecondScreenCapableConnection;
import com.veldano.server.stream.restreamer.IConnectorShell;
import com.veldano.server.stream.rtsp.IRTSPConnection;
import com.veldano.server.stream.webrtc.IWebRTCConnection;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.net.rtmp.RTMPConnManager;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.RTMPMinaConnection;
import org.red5.server.net.rtmpt.RTMPTConnection;
import org.slf4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Manager for RTMP connections.
 *
 */
public final class VeldaNoConnManager extends RTMPConnManager implements ApplicationContextAware {

	/**
	 * Reference to the logger
	 */
	static Logger logger = Red5LoggerFactory.getLogger(VeldaNoConnManager.class, ConnStrings.decodeString(""));
	
	/**
	 * Time, in milliseconds, between expiration checks.
	 */
	private static final long idleTimeout = 30 * 1000L;

	/**
	 * Atomic connection counter.
	 */
	private static final AtomicLong connectionCounter = new AtomicLong(0);

	/**
	 * Atomic disconnection counter.
	 */
	static final AtomicInteger closedCount = new AtomicInteger(0);

	/**
	 * Custom Connection holders.
	 */
	private static CopyOnWriteArraySet<Class<? extends RTMPConnection>> connectionTypes = new CopyOnWriteArraySet<>();

	static int gcTriggerCount = 113;

	int totalCount;

	int staleCount;

	int idleCount;

	int errorCount;

	/**
	 * Single thread executor to invoke cleanup task.
	 */
	private final ScheduledExecutorService cleanupExecutor = Executors.newScheduledThreadPool(1, new DaemonThreadFactory(this));

	/**
	 * Constructor
	 *
	 * Destroys the inherited state and schedules the VeldaNoConnManager's
	 * cleanup task instead.
	 */
	public VeldaNoConnManager() {
		super();
		try {
			super.destroy();
		}
		catch (Exception e) {
			logger.warn(ConnStrings.decodeString(""), e);
		}
		cleanupExecutor.scheduleAtFixedRate(new ConnectionCleanupTask(this), idleTimeout, idleTimeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * Add custom connection types.
	 *
	 * Additional connection types can be added via IApplicationAdapter::appStart as:
	 * VeldaNoConnManager.add(MyCustomConnection.class);
	 *
	 * @param type class that extends RTMPConnection
	 */
	public static void add(Class<? extends RTMPConnection> type) {
		connectionTypes.add(type);
	}

	public static int getConnectionCount() {
		AtomicInteger count = new AtomicInteger(0);
		getInstance().getAllConnections().forEach(c -> {
			boolean isCandidate = true;
			if (c instanceof IConnectorShell) {
				isCandidate = false;
			} else if (c.hasAttribute(ConnStrings.decodeString(""))
					|| c.hasAttribute(ConnStrings.decodeString(""))
					|| c.hasAttribute(ConnStrings.decodeString(""))) {
				isCandidate = false;
			}
			if (isCandidate) {
				count.incrementAndGet();
			}
		});
		return count.get();
	}

	/**
	 * Determines if an additional connection exceeds the max allowed.
	 *
	 * @return True if limit has been reached; false otherwise
	 */
	private static final boolean isLimitReached() {
		final long pending = connectionCounter.incrementAndGet();
		// Get the current server license and connection max
		LicenseManager licenseManager = LicenseManager.getInstance();
		logger.info(ConnStrings.decodeString(""), new Object[]{licenseManager.getConnections(), pending, licenseManager.isValid()});
		if (pending >= licenseManager.getConnections()) {
			/* Decrement the count since we have denied this connection. */
			connectionCounter.decrementAndGet();
			return true;
		}
		return false;
	}

	/**
	 * Removes the connection from the registry.
	 *
	 * @param conn RTMPConnection
	 */
	public static void removeConnection(RTMPConnection conn) {
		String sessionId = conn.getSessionId();
		if (sessionId != null) {
			getInstance().removeConnection(sessionId);
		} else {
			getInstance().removeConnection(conn.getId());
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public final RTMPConnection removeConnection(int clientId) {
		logger.trace(ConnStrings.decodeString(""), clientId);
		RTMPConnection conn = super.removeConnection(clientId);
		onConnectionRemoved(conn);
		return conn;
	}
	
	/** {@inheritDoc} */
	@Override
	public final RTMPConnection removeConnection(String sessionId) {
		logger.trace(ConnStrings.decodeString(""), sessionId);
		RTMPConnection conn = super.removeConnection(sessionId);
		onConnectionRemoved(conn);
		return conn;
	}
	
	/**
	 * Invoke this on connection removal to adjust the connection counters.
	 * @param conn
	 */
	private final void onConnectionRemoved(RTMPConnection conn) {
		if (conn != null) {
			logger.info(ConnStrings.decodeString(""), conn.getSessionId());
			connectionCounter.decrementAndGet();
			if (connectionCounter.get() < 0)
				connectionCounter.set(0);
			closedCount.incrementAndGet();
		}
		logger.debug(ConnStrings.decodeString(""), new Object[]{LicenseManager.getInstance().getLicenseType(), connMap.size(), connectionCounter.get()});
	}

	/** Connection map, for the cleanup task. */
	final ConcurrentMap<String, RTMPConnection> getConnMap() {
		return connMap;
	}

	/** Clean up hanging mina connections. */
	final void checkMinaConnection(RTMPMinaConnection conn) {
			logger.debug(ConnStrings.decodeString(""), conn.getRemoteAddress().toString());
			final IoSession session = conn.getIoSession();
			final long now = System.currentTimeMillis();
			final long pass = now - session.getCreationTime();
			logger.debug(ConnStrings.decodeString(""), new Object[]{conn.getSessionId(), pass, session.isActive()});
			final long messageCount = session.getWrittenMessages() + session.getReadMessages();
			// pending or zombies
			if (!conn.hasAttribute(ConnStrings.decodeString(""))) {
				// add the current message count
				conn.setAttribute(ConnStrings.decodeString(""), messageCount);
			} else {
				long count = conn.getLongAttribute(ConnStrings.decodeString(""));
				if (pass > idleTimeout/6) {
					// if there has been no increase in messages its a zombie and needs kicking
					if (messageCount == count) {
						logger.warn(ConnStrings.decodeString(""));
						// disconnect the session
						conn.close();
						logger.debug(ConnStrings.decodeString(""));
						removeConnection(conn.getSessionId());
					}
				}
			}
			final long idle = now - session.getLastIoTime();
			logger.debug(ConnStrings.decodeString(""), session.getWrittenMessages(), session.getReadMessages());
			logger.debug(ConnStrings.decodeString(""),session.getWrittenBytes(), session.getReadBytes());
			logger.debug(ConnStrings.decodeString(""), idle);
			if (idle > idleTimeout) {
				logger.warn(ConnStrings.decodeString(""), pass, session.getLastIoTime());
				if (session.isConnected()) {
					logger.debug(ConnStrings.decodeString(""));
					// trigger write queue clear
					session.getWriteRequestQueue().clear(session);
					// force close
					session.closeNow();
				}
				logger.debug(ConnStrings.decodeString(""));
				removeConnection(conn.getSessionId());
			}
	}

	/** Clean up hanging rtmpt connections. */
	final void checkRtmptConnection(RTMPTConnection conn) {
			logger.debug(ConnStrings.decodeString(""));
			final long idle = System.currentTimeMillis() - conn.getLastDataReceived();
			logger.debug(ConnStrings.decodeString(""), idle);
			if (idle > idleTimeout) {
				logger.warn(ConnStrings.decodeString(""), conn.getLastDataReceived());
				// disconnect the session
				conn.close();
				logger.debug(ConnStrings.decodeString(""));
				removeConnection(conn.getSessionId());
			}
	}

    /** Clean up hanging rtsp connections. */
	final void checkRtspConnection(IRTSPConnection conn) {
		logger.debug(ConnStrings.decodeString(""));
		IoSession session = conn.getIOSession();
		final long idle = System.currentTimeMillis() - session.getLastIoTime();
		logger.debug(ConnStrings.decodeString(""), idle);
		if (idle > idleTimeout) {
			logger.warn(ConnStrings.decodeString(""), session.getCreationTime(), session.getLastIoTime());
			if (session.isConnected()) {
				logger.debug(ConnStrings.decodeString(""));
				// trigger write queue clear
				session.getWriteRequestQueue().clear(session);
				// force close
				session.closeNow();
			}
			logger.debug(ConnStrings.decodeString(""));
			removeConnection(conn.getSessionId());
		}

	}
    
	/** Clean up hanging rtcrtp connections. */
	final void checkWebRtcConnection(IWebRTCConnection conn) {
		logger.debug(ConnStrings.decodeString(""));
		final boolean connected = conn.isConnected();
		if(!connected) {
			final String sessionId = conn.getSessionId();
			logger.warn(ConnStrings.decodeString(""), conn);
			conn.close();
			removeConnection(sessionId);
		}
    }

	final void checkSecondScreenConnection(ISecondScreenCapableConnection conn) {
		logger.debug(ConnStrings.decodeString(""));
		final long timeout = 65000L;
		final IoSession session = conn.getSession();
		final long idle = System.currentTimeMillis() - conn.getSession().getLastIoTime();
		logger.debug(ConnStrings.decodeString(""), idle, (idle > timeout));
		if (idle > timeout) {
			if (session.isConnected()) {
				logger.debug(ConnStrings.decodeString(""));
				// trigger write queue clear
				session.getWriteRequestQueue().clear(session);
				// force close
				session.closeNow();
				logger.debug(ConnStrings.decodeString(""));
			} else {
				logger.debug(ConnStrings.decodeString(""));
			}
			removeConnection(((RTMPConnection) conn).getSessionId());
		} else if(idle > timeout / 2){
			// half the timeout has passed, probe the connection
			conn.checkConnection();
		}
	}

	/**
	 * Setter for gc trigger count value.
	 *
	 * @param val
	 */
	public static void setGcTriggerCount(int val) {
		gcTriggerCount = val;
	}
    
    /**
     * Setter for application context (spring generated)
     *
     * @param context Spring application context
     */
	@Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }  
    
    public final static RTMPConnection createProConnection(Class<?> connCls) {
    	VeldaNoConnManager manager = (VeldaNoConnManager) VeldaNoConnManager.getInstance();
    	RTMPConnection conn = manager.createConnection(connCls);
    	if (!LicenseManager.getInstance().isValid()) {
    		logger.info(ConnStrings.decodeString(""), manager.connMap.size());
    	} else {
    		logger.debug(ConnStrings.decodeString(""), manager.connMap.size());
    	}
    	return conn;
    }

    /**
     * Creates connection and adds it to internal connection map.
     *
     * @param connCls Connection class
     * @return         RTMP connection
     */
	@Override
	public final RTMPConnection createConnection(Class<?> connCls) {
		// Check for limit.
		if (isLimitReached()) {
			logger.info(ConnStrings.decodeString(""));
			return null;
		}

		for(Class<? extends RTMPConnection> cls : connectionTypes) {
			if (cls.isAssignableFrom(connCls)) {
				try {
					Object instance = connCls.newInstance();
					if (instance instanceof RTMPConnection) {
						registerConnection((RTMPConnection) instance);
						return (RTMPConnection) instance;
					}
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

		return super.createConnection(connCls);
	}

	private void registerConnection(RTMPConnection conn) {
		try {
			final ThreadPoolTaskExecutor exec = (ThreadPoolTaskExecutor) applicationContext.getBean(ConnStrings.decodeString(""));
			conn.setExecutor(exec);
		}
		catch (Exception e) {}
		logger.info(ConnStrings.decodeString(""), conn.getSessionId(), conn.getClass().getSimpleName());
		connMap.put(conn.getSessionId(), conn);
	}

	/**
	 * Shutdown the cleanup executor as well as the parent scheduler.
     */
	@Override
	public void destroy() throws Exception {
		super.destroy();
		cleanupExecutor.shutdownNow();
	}

	public void doRTCKeepAlive() {
		connMap.forEach((s, c) -> {
			if (c instanceof IWebRTCConnection) {
				if (c.isConnected()) {
					try {
						logger.debug(ConnStrings.decodeString(""), c.getClient().getId());
						if (!c.isIdle()) {
							c.ping();
						}
					} catch (Exception e) {
						logger.warn(ConnStrings.decodeString(""), c.getClient().getId(), e);
					}
				}
			}
		});
	}
	
}

/*
 * Handles the MINA events of each RTSP client session and ties each session to a connection made
 * by the connection manager. On creation, a connection gets a fresh RTSPHandler and the MINA
 * session, and the session joins a shared set. Received messages are routed to the connection
 * found through ClientSessionAttributes, with Red5's thread-local connection set only while they
 * are handled. On close, the connection is removed and disconnected, its streams are closed, and
 * its UDP acceptors and connectors are released before the session itself is closed. On an error,
 * a session attribute acts as a marker so that teardown runs once per session.
 */
package com.veldano.server.stream.rtsp;

import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.VeldaNoConnManager;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.plugin.RTPPlugin;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequestQueue;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.Red5;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.scope.IScope;
import org.red5.server.net.rtmp.status.StatusObjectService;
import org.slf4j.Logger;

public class RTSPMinaIOHandler extends RTPBase {

	static Logger log = Red5LoggerFactory.getLogger(RTSPMinaIOHandler.class, RTPFeatureMessageTypeDecoder.decrypt(""));

	static {
		// Runs once, when the class is first loaded, so the manager has this class before
		// sessionCreated asks it for a connection of that type.
		VeldaNoConnManager.add(RTSPMinaConnection.class);
	}

	/**
	 * Holds the sessions this handler has accepted. A failed add in sessionCreated closes the new
	 * session, and closeSession removes entries.
	 */
	private final CopyOnWriteArraySet<IoSession> sessions = new CopyOnWriteArraySet<>();


	/**
	 * Holds the result of the last setValidated call.
	 */
	private AtomicBoolean validated = new AtomicBoolean();

	protected ProtocolCodecFactory codecFactory;

	public RTSPMinaIOHandler() {
	}

	@Override
	public void init() {
		log.debug(RTSPMarkerStringDecoder.decrypt(""));
	}

	public void sessionCreated(IoSession session) throws Exception {
		log.debug(RTSPMarkerStringDecoder.decrypt(""), session.getId());
		// A null connection means the manager gave none, so the session is closed at once without
		// a handler.
		RTSPMinaConnection conn = (RTSPMinaConnection) VeldaNoConnManager.createProConnection(RTSPMinaConnection.class);
		if (conn == null) {
			log.info(RTSPMarkerStringDecoder.decrypt(""));
			closeSession(session, true);
			return;
		}
		// create a handler for this connection
		final RTSPHandler handler = new RTSPHandler();
		// The status object service is looked up by bean name in the plugin's Red5 context and
		// handed to the new handler along with the server.
		handler.setStatusObjectService((StatusObjectService) RTPPlugin.getRed5Context().getBean(RTSPMarkerStringDecoder.decrypt("")));
		handler.setServer(RTPPlugin.getRed5());
		// set handler in connection
		conn.setHandler(handler);
		// set the mina iosession
		conn.setIoSession(session);
		// add session id
		session.setAttribute(RTSPMarkerStringDecoder.decrypt(""), conn.getSessionId());

		ClientSessionAttributes.get(conn);
		// Only a session that is newly added gets the superclass's sessionOpened. This class's own
		// sessionOpened override only logs. A session already in the set is closed at once.
		if (sessions.add(session)) {
			log.info(RTSPMarkerStringDecoder.decrypt(""), session.getId(), sessions.size());
			super.sessionOpened(session);
		} else {
			closeSession(session, true);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		log.trace(RTSPFeatureStringDecoder.decrypt(""), session.getId());
	}

	/** {@inheritDoc} */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		log.debug(RTPFeatureMessageTypeDecoder.decrypt(""), session.getId());
		super.sessionIdle(session, status);
	}

	public void sessionClosed(IoSession session) throws Exception {
		// Without this attribute the session never finished sessionCreated, so there is nothing to
		// release and only a debug line is written.
		final String sessionId = (String) session.getAttribute(RTSPFeatureStringDecoder.decrypt(""));
		log.debug(RTSPFeatureStringDecoder.decrypt(""), session.getId(), sessionId);
		if (log.isTraceEnabled()) {
			log.trace(RTSPFeatureStringDecoder.decrypt(""), session.getAttributeKeys());
		}
		if (sessionId != null) {
			try {
				log.info(RTSPFeatureStringDecoder.decrypt(""), String.valueOf(session.getId()), sessions.size());
				// The connection is read from its own session attribute. If it is missing, the
				// session is still closed in the finally block.
				RTSPMinaConnection rtspConn = (RTSPMinaConnection) session.getAttribute(RTSPFeatureStringDecoder.decrypt(""));
				if (rtspConn != null) {
					// Remove connection
					VeldaNoConnManager.removeConnection(rtspConn);
					// Ensure we are disconnected
					IScope scope = rtspConn.getScope();
					if (scope != null) {
						scope.disconnect(rtspConn);
					}
					RTSPHandler handler = (RTSPHandler) rtspConn.getHandler();
					// Clean up
					log.debug(RTSPFeatureStringDecoder.decrypt(""));
					if (handler != null) {
						try {
							// If closeStreams throws, the failure is only logged. The finally
							// block still closes the connection.
							handler.closeStreams(rtspConn);
						} catch (Exception e) {
							log.debug(RTSPFeatureStringDecoder.decrypt(""));
						} finally {
							rtspConn.close();
						}
					}
					// Release resources
					ClientSessionAttributes attr = ClientSessionAttributes.get(rtspConn);
					if (attr != null) {
						final List<NioDatagramAcceptor> acceptors = attr.getAcceptors();
						if (acceptors != null) {
							// Each acceptor is unbound and then disposed. A failed unbind does not
							// stop the dispose. Dispose is skipped only when the acceptor reports
							// both disposed and disposing.
							for (NioDatagramAcceptor acceptor : acceptors) {
								try {
									acceptor.unbind();
								} catch (Exception e) {
									log.warn(RTSPFeatureStringDecoder.decrypt(""), e);

								}
								if (acceptor.isDisposed() && acceptor.isDisposing()) {
									continue;
								}
								try {
									acceptor.dispose();
								} catch (Exception e) {
									log.warn(RTSPFeatureStringDecoder.decrypt(""), e);
								}
							}
						}
						attr.getAcceptors().clear();

						final List<NioDatagramConnector> connectors = attr.getConnectors();
						if (connectors != null) {
							// Each connector is disposed in turn. A failure logs the connector's
							// state and a warning, and the loop goes on to the next one.
							for (NioDatagramConnector connector : connectors) {
								try {
									connector.dispose();
								} catch (Exception e) {
									if (log.isDebugEnabled()) {
										log.debug(RTSPFeatureStringDecoder.decrypt(""),
												connector.isDisposing(), connector.isDisposed());
									}
									log.warn(RTSPFeatureStringDecoder.decrypt(""), e);
								}
							}
						}
						attr.getConnectors().clear();
						log.debug(RTSPFeatureStringDecoder.decrypt(""));
					}
					// The handler is told about the closed connection only after its streams,
					// acceptors and connectors are released.
					handler.connectionClosed(rtspConn);
				} else {
					log.warn(RTSPFeatureStringDecoder.decrypt(""), sessionId);
				}
			} catch (Exception e) {
				log.error(RTSPFeatureStringDecoder.decrypt(""), e);
				// Any failure in the teardown is logged and saved against the session. The finally
				// block then always closes the session with flush.
				VeldaNoIO.saveException(e, session);
			} finally {
				log.debug(RTSPFeatureStringDecoder.decrypt(""));
				closeSession(session, false);
			}
		} else {
			log.debug(RTSPFeatureStringDecoder.decrypt(""));
		}
	}

	/**
	 * An IEvent goes to notifyEvent. Any other message is cast to RTSPMarker. The thread-local
	 * connection is cleared in the finally block even when handling throws.
	 */
	public void messageReceived(IoSession session, Object message) throws Exception {
		final String rtpSessionId = (String) session.getAttribute(RTPFeatureMessageTypeDecoder.decrypt(""));
		if (log.isTraceEnabled()) {
			log.trace(RTPFeatureMessageTypeDecoder.decrypt(""), session.getId(), message);
			log.trace(RTPFeatureMessageTypeDecoder.decrypt(""), rtpSessionId);
		}
		try {
			// get the connection / state for the connection
			ClientSessionAttributes attr = ClientSessionAttributes.get(session);
			RTSPMinaConnection conn = attr.getConnection();
			if (conn != null) {
				Red5.setConnectionLocal(conn);
				// pass the received message to Connection for handling
				if (message instanceof IEvent) {
					conn.notifyEvent((IEvent) message);
				} else {
					conn.handleMessageReceived((RTSPMarker) message);
				}
			} else {
				log.warn(RTPFeatureMessageTypeDecoder.decrypt(""), rtpSessionId);
			}
		} finally {
			Red5.setConnectionLocal(null);
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause) {
		log.warn(RTPFeatureMessageTypeDecoder.decrypt(""), session.getId(), cause);
		final String rtpSessionId = (String) session.getAttribute(RTPFeatureMessageTypeDecoder.decrypt(""));
		if (log.isDebugEnabled()) {
			log.debug(RTPFeatureMessageTypeDecoder.decrypt(""), new Object[] { session.getId(), rtpSessionId, cause });
			// Also prints the stack trace to standard error, but only when debug logging is
			// enabled.
			cause.printStackTrace();
		}
		// Both branches end in closeOnError. The IOException check only chooses which debug
		// message is logged.
		if (cause instanceof IOException) {
			log.debug(RTPFeatureMessageTypeDecoder.decrypt(""), rtpSessionId);
			closeOnError(session);
		} else {
			log.debug(RTPFeatureMessageTypeDecoder.decrypt(""), rtpSessionId);
			closeOnError(session);
		}
	}

	/**
	 * The first call sets a marker attribute, suspends reads and writes, and runs sessionClosed.
	 * Later calls find the marker and only log, so error teardown runs once per session.
	 */
	private void closeOnError(IoSession session) {
		log.warn(RTPFeatureMessageTypeDecoder.decrypt(""), session.getId());
		if (session.containsAttribute(RTPFeatureMessageTypeDecoder.decrypt(""))) {
			log.info(RTPFeatureMessageTypeDecoder.decrypt(""), session.getId());
		} else {
			session.setAttribute(RTPFeatureMessageTypeDecoder.decrypt(""), Boolean.TRUE);
			session.suspendRead(); // Suspend further reads
			session.suspendWrite(); // Suspend further writes
			try {
				// A failure in sessionClosed is logged here and not passed back to
				// exceptionCaught.
				sessionClosed(session);
			} catch (Exception e) {
				log.warn(RTPFeatureMessageTypeDecoder.decrypt(""), e);
			}
		}
	}

	private void closeSession(IoSession session, boolean immediately) {
		final String rtspSessionId = (String) session.getAttribute(RTSPMessageLineDecoder.decryptString(""));
		if (log.isDebugEnabled()) {
			log.debug(RTSPMessageLineDecoder.decryptString(""), session.getId(), rtspSessionId);
			log.debug(RTSPMessageLineDecoder.decryptString(""), session.isClosing());
		}
		// A session missing from the set was never added or was already removed. Closing still
		// goes ahead.
		if (!sessions.remove(session)) {
			log.debug(RTSPMessageLineDecoder.decryptString(""), rtspSessionId);
		}
		WriteRequestQueue writeQueue = session.getWriteRequestQueue();
		// Pending writes are dropped first, so closeOnFlush has no queued writes left to wait for.
		if (writeQueue != null && !writeQueue.isEmpty(session)) {
			log.debug(RTSPMessageLineDecoder.decryptString(""));
			try {
				writeQueue.clear(session);
			} catch (Exception e) {
				log.warn(RTSPMessageLineDecoder.decryptString(""), rtspSessionId, e);
			}
		}
		// create the close listener
		CloseFutureListener listener = new CloseFutureListener(this, rtspSessionId, session, immediately);
		// close now or after flushing, then attach the listener
		CloseFuture future = immediately ? session.closeNow() : session.closeOnFlush();
		// MINA runs a listener added to a future that is already complete right away, so the
		// listener also fires for sessions that have already closed.
		future.addListener(listener);
	}

	public void setCodecFactory(ProtocolCodecFactory codecFactory) {
		this.codecFactory = codecFactory;
	}

	public void setValidated(String v) {
		// The flag is true only when v equals the decoded constant. A null v gives false.
		validated.set(RTSPMessageLineDecoder.decryptString("").equals(v));
	}

}

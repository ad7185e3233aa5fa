/*
 * Receives MINA lifecycle callbacks for RTP sessions and does nothing but write debug log entries.
 * It keeps no state, reads no message content and sends nothing, so these callbacks never change
 * the session.
 */
package com.veldano.server.stream.rtp.handlers;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * Handles RTP client sessions. This handler provides listeners to IoSession interactions.
 *
 */
public class RTPServerHandler implements IoHandler {

    /**
     * The logger is requested with a second argument, a context name, unlike the one-argument form
     * used by the other RTP handlers.
     */
    private static Logger log = Red5LoggerFactory.getLogger(RTPServerHandler.class, RTPHandlerStrings.decrypt(""));

    /** {@inheritDoc} */
    @Override
    public void sessionCreated(IoSession session) throws Exception {
        log.debug(RTPHandlerStrings.decrypt(""));
    }

    /** {@inheritDoc} */
    @Override
    public void sessionOpened(IoSession session) throws Exception {
        log.debug(RTPHandlerStrings.decrypt(""));
    }

    /** {@inheritDoc} */
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        // Unlike RTPHandler.sessionClosed, no running flag is cleared here, because this handler
        // owns no sender thread.
        log.debug(RTPHandlerStrings.decrypt(""));
    }

    /** {@inheritDoc} */
    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        log.debug(RTPHandlerStrings.decrypt(""));
    }

    /** {@inheritDoc} */
    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        // The cause is not passed to the logger, so these entries carry no stack trace.
        log.debug(RTPHandlerStrings.decrypt(""));
    }

    /** {@inheritDoc} */
    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        // The message is ignored, so anything received here is consumed after logging alone.
        log.debug(RTPHandlerStrings.decrypt(""));
    }

    /** {@inheritDoc} */
    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        log.debug(RTPHandlerStrings.decrypt(""));
    }

    /** {@inheritDoc} */
    @Override
    public void inputClosed(IoSession session) throws Exception {}

}

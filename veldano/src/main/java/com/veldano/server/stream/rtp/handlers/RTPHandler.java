package com.veldano.server.stream.rtp.handlers;

import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.rtp.RTPPacket;
import com.veldano.server.stream.rtsp.Transport;
import com.veldano.server.stream.sdp.SDPTrack;
import com.veldano.server.stream.sdp.SessionDescription;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Packet;
import org.slf4j.Logger;

/**
 * RTPHandler packetizes outgoing audio and video into RTP packets and writes them to the RTP session. The tracks
 * are taken from the {@link com.veldano.server.stream.sdp.SessionDescription}, and the media is handed to the
 * RTPCodec implementation for the respective codec encoding of each track.
 *
 */
public class RTPHandler implements IoHandler {

    private static Logger logger = Red5LoggerFactory.getLogger(RTPHandler.class);

    private IoSession ioSession;

    private int audioSequenceNumber = 10;

    private int videoSequenceNumber = 10;

    private ArrayBlockingQueue<Packet> packetQueue = new ArrayBlockingQueue<Packet>(64);

    private SessionDescription sessionDescription; // temp storage on audio packet

    private ClientSessionAttributes clientAttributes; // temp storage on audio packet

    boolean running = true;

    private Thread senderThread = null;

    private Runnable senderTask = new AudioSenderTask(this);

    final int sendQueuedAudio() {
        int delay = 10;

        if (packetQueue.isEmpty()) {
            return delay; // no audio to send... return the delay, signalling that no packet was sent
        }

        Packet packet;

        packet = packetQueue.remove();

        for (SDPTrack track : sessionDescription.tracks) {
            String type = track.announcement.content;

            if (type.equals(RTPHandlerStrings.decrypt(""))) {
                List<RTPPacket> list;
                if (track.codec == null) {
                    track.codec = RTPCodecFactory.getCodec(track.format.encoding, track);
                    list = track.codec.addData(packet.getMessage());
                } else {
                    list = track.codec.addData(packet.getMessage());
                }

                packet.getMessage().release();

                if (list != null) {
                    for (RTPPacket rtp : list) {
                        audioSequenceNumber++;
                        rtp.getHeader().setSequenceNumber(audioSequenceNumber);
                        rtp.getHeader().setSsrc(clientAttributes.getAudioSsrc());

                        IoBuffer sendBuffer = IoBuffer.allocate(2048);
                        sendBuffer.setAutoExpand(true);

                        try {
                            rtp.serialize(sendBuffer);
                            sendBuffer.flip();

                            try {
                                WriteFuture future = ioSession.write(sendBuffer);
                                future.await();
                                delay = 0; // a packet was sent
                            } catch (InterruptedException e) {
                                running = false;
                                e.printStackTrace();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return delay; // 0 if a packet was written
    }

    /**
     * Packetizes a media packet into RTP packets and sends them. Audio is queued for the sender thread, video is
     * written directly.
     *
     * @param clientAttributes
     *            Client session attributes.
     * @param sessionDescription
     *            SDP for the RTSP session.
     * @param packet
     *            Packet message implementation.
     */
    public void sendPacket(ClientSessionAttributes clientAttributes, SessionDescription sessionDescription,
                           Packet packet) {
        if (packet.getMessage() instanceof AudioData) {
            if (senderThread == null) {
                senderThread = new Thread(senderTask, RTPHandlerStrings.decrypt(""));
                this.sessionDescription = sessionDescription;
                this.clientAttributes = clientAttributes;
                senderThread.start();
            }
            packetQueue.offer(packet);
        } else if (packet.getMessage() instanceof VideoData) {
            for (SDPTrack track : sessionDescription.tracks) {
                String type = track.announcement.content;

                if (type.equals(RTPHandlerStrings.decrypt(""))) {
                    List<RTPPacket> list;
                    if (track.codec == null) {
                        track.codec = RTPCodecFactory.getCodec(track.format.encoding, track);
                        track.codec.setTransport(Transport.UDP);
                        list = track.codec.addData(packet.getMessage());
                    } else {
                        list = track.codec.addData(packet.getMessage());
                    }

                    packet.getMessage().release();

                    if (list != null) {
                        for (RTPPacket rtp : list) {
                            videoSequenceNumber++;

                            rtp.getHeader().setSequenceNumber(videoSequenceNumber);
                            rtp.getHeader().setSsrc(clientAttributes.getVideoSsrc());

                            IoBuffer sendBuffer = IoBuffer.allocate(2048);
                            sendBuffer.setAutoExpand(true);

                            try {
                                rtp.serialize(sendBuffer);
                                sendBuffer.flip();

                                try {
                                    WriteFuture future = ioSession.write(sendBuffer);
                                    future.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     *
     * @return RTP session object.
     */
    public IoSession getSession() {
        return ioSession;
    }

    /**
     *
     * @param session
     *            RTP session object for client.
     */
    public void setSession(IoSession session) {
        logger.debug(RTPHandlerStrings.decrypt("") + session.hashCode());
        this.ioSession = session;
    }

    /**
     * Session creation life cycle callback.
     *
     * @param session
     *            RTP session that was created.
     */
    public void sessionCreated(IoSession session) throws Exception {
        logger.debug(RTPHandlerStrings.decrypt(""));
    }

    /**
     * Session opened life cycle callback.
     *
     * @param session
     *            RTP session that was opened.
     */
    public void sessionOpened(IoSession session) throws Exception {
        logger.debug(RTPHandlerStrings.decrypt(""));
        this.ioSession = session;
    }

    /**
     * Session close life cycle callback.
     *
     * @param session
     *            RTP session that was closed.
     */
    public void sessionClosed(IoSession session) throws Exception {
        running = false;
        logger.debug(RTPHandlerStrings.decrypt(""));
    }

    /**
     * Session idle life cycle callback.
     *
     * @param session
     *            RTP session that entered idle mode.
     */
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        logger.debug(RTPHandlerStrings.decrypt(""));
    }

    /**
     * Called when an exception is generated during Session processing.
     *
     * @param session
     *            RTP session generating the exception.
     * @param cause
     *            Root cause exception.
     */
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        logger.debug(RTPHandlerStrings.decrypt(""));
    }

    /**
     * Called when an RTP Message from the client is received.
     *
     * @param session
     *            RTP session that received the message.
     * @param packet
     *            Message received from the RTP Session.
     */
    public void messageReceived(IoSession session, Object packet) {
        logger.debug(RTPHandlerStrings.decrypt("") + (packet != null ? packet.getClass().getName() : RTPHandlerStrings.decrypt("")));
    }

    /**
     * Called when an RTP message is sent to the client.
     *
     * @param session
     *            RTP session that sent the message.
     * @param message
     *            Message sent by the RTP Session.
     */
    public void messageSent(IoSession session, Object message) throws Exception {
        logger.debug(RTPHandlerStrings.decrypt(""));
    }

    public int getAudioSequenceNumber() {
        return audioSequenceNumber;
    }

    public void setAudioSequenceNumber(int audioSequenceNumber) {
        this.audioSequenceNumber = audioSequenceNumber;
    }

    public int getVideoSequenceNumber() {
        return videoSequenceNumber;
    }

    public void setVideoSequenceNumber(int videoSequenceNumber) {
        this.videoSequenceNumber = videoSequenceNumber;
    }

    /** {@inheritDoc} */
    @Override
    public void inputClosed(IoSession session) throws Exception {}
}

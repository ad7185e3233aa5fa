/*
 * Reassembles interleaved frames from a TCP byte stream, each made of a '$' byte, a channel byte
 * and a two-byte big-endian length, then hands the payload to PacketReader. Data packets are
 * routed by type: send packets become an AMF Notify written to the decoder output, call packets go
 * to the connection's invoke handler, and shared-object packets go to its shared-object handler
 * unless CLIENT is set. RTCP sender reports set the RTP offset of a matching codec. Other media
 * packets go to a per-payload-type codec, which is created from the session's SDP the first time
 * that type is seen. A frame split across reads is carried between decodeRtp calls in
 * pendingBuffer and packetLength, and close() makes later calls discard their input.
 */
package com.veldano.server.stream.rtsp.handlers;

import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.rtcp.RTCPPacket;
import com.veldano.server.stream.rtp.DataPacket;
import com.veldano.server.stream.rtp.Packet;
import com.veldano.server.stream.rtp.PacketReader;
import com.veldano.server.stream.rtp.handlers.RTPCodecFactory;
import com.veldano.server.stream.rtp.handlers.codec.RTPCodec;
import com.veldano.server.stream.rtp.handlers.codec.UnknownFormat;
import com.veldano.server.stream.rtsp.RTSPMinaConnection;
import com.veldano.server.stream.sdp.SDPTrack;
import com.veldano.server.stream.sdp.SessionDescription;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.io.amf.Output;
import org.red5.io.utils.ObjectMap;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.message.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes interleaved RTP/RTCP data received over a mina tcp session.
 */
public class TCPTransportHandler
{
	protected static Logger log = LoggerFactory.getLogger( TCPTransportHandler.class );

	/**
	 * Length field of the frame being assembled; a pending frame is complete once pendingBuffer
	 * holds packetLength + 4 bytes, the header included.
	 */
	int packetLength = 0;
	/**
	 * Bytes carried over from earlier reads; while non-null, decodeRtp first appends new input
	 * here and parses from it instead of from the incoming buffer.
	 */
	IoBuffer pendingBuffer = null;
	/**
	 * Codecs keyed by RTP payload type; the constructor swaps in the session attribute's map when
	 * one exists, so codecs registered here are stored in that map.
	 */
	private Map<Integer, RTPCodec> codecs = new HashMap<Integer, RTPCodec>();
	private boolean closed = false;
	private RTSPMinaConnection connection;
	
	/**
	 * When true, shared-object packets are only logged and are not passed to the connection.
	 */
	public boolean CLIENT = false;
	
	/**
	 * MODE is the key looked up in the parameters of a send packet, and the MODE_* values pick
	 * which of audio and video the mux agent keeps enabled.
	 */
	public static String MODE = TCPTransportHandlerStrings.decode("");
	public static String MODE_AV = TCPTransportHandlerStrings.decode("");
	public static String MODE_V = TCPTransportHandlerStrings.decode("");
	public static String MODE_A = TCPTransportHandlerStrings.decode("");
	public static String MODE_Empty = TCPTransportHandlerStrings.decode("");
	
	public TCPTransportHandler(RTSPMinaConnection conn) {
		connection = conn;
		// The attributes returned for the connection are used without a null check, so they must
		// exist before this handler is built.
		ClientSessionAttributes attr = ClientSessionAttributes.get(conn);
		if(attr.getCodecMap() != null) {
			codecs = attr.getCodecMap();
		}
	}
	
	public void close() {
		// Only sets the flag; the next decodeRtp call drains its input and returns.
		closed = true;
	}

	/**
	 * Handles at most one frame per call; any bytes after that frame stay in the incoming buffer
	 * or in pendingBuffer.
	 */
	public void decodeRtp(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		if (closed || !session.isConnected() ) {
			// The input is consumed rather than left unread, so the same bytes are not offered to
			// the decoder again.
			while(in.remaining() > 0) {
				in.get();
			}
			return;
		}
		log.trace( TCPTransportHandlerStrings.decode("")+ in.remaining() );
		
		IoBuffer realBuffer = null;

		//First we need to check if we are dealing with a isPending situation.
		if ( pendingBuffer != null ) {
			//Keep appending data to our pending buffer until we've run out of incoming buffer, or we have enough data to create the packet
			while( in.remaining() > 0 && pendingBuffer.position() < packetLength + 4 ) {
				pendingBuffer.put( in.get() );
			}

			//Set our realBuffer to the pending buffer
			log.trace( TCPTransportHandlerStrings.decode(""), pendingBuffer.position() );
			
			// The frame is finished only when header and payload, packetLength + 4 bytes, have
			// been collected; otherwise wait for more input.
			if ( pendingBuffer.position() < packetLength + 4 ) {
				//Still dont have enough data so return
				log.trace( TCPTransportHandlerStrings.decode("") + ( pendingBuffer.position() - ( packetLength + 4 ) ) );
				return;
			}
			
			// flip followed by position(0) makes the collected bytes readable from the '$' byte
			// onward.
			pendingBuffer.flip();
			pendingBuffer.position(0);
			realBuffer = pendingBuffer;
		} else {
			realBuffer = in;
		}

		// the 4 byte header ($, channel, length) is required
		if ( realBuffer.remaining() < 4 ) {
			log.trace( pendingBuffer+TCPTransportHandlerStrings.decode("") );
			// With fewer than four bytes available, they are copied into a new 2048-byte
			// auto-expanding buffer, but only when no pending buffer exists yet.
			if ( pendingBuffer == null ) {
				pendingBuffer = IoBuffer.allocate( 2048 );
				packetLength = 0;
				pendingBuffer.setAutoExpand(true);
				//Just append all data currently in the buffer to our pending buffer.
				while( realBuffer.remaining() > 0 ) {
					pendingBuffer.put( realBuffer.get() );
				}
			}

			// the complete 4 byte header was not received.
			return;
		}

		// The frame start is kept so a frame whose payload has not fully arrived can be rewound
		// and copied whole into pendingBuffer.
		int cur = realBuffer.position();
		// 36 is ASCII '$', the interleave marker; any other first byte leads to the else branch,
		// which closes the session.
		if(36 == realBuffer.get()) {
			int[] header = new int[3];
			// Bytes are masked to 0..255: header[0] is the channel and header[1..2] form the
			// length.
			header[0] = realBuffer.get() & 0xff;
			header[1] = realBuffer.get() & 0xff;
			header[2] = realBuffer.get() & 0xff;
			log.trace( TCPTransportHandlerStrings.decode("") , cur, header[0]);
			
			// Get data length
			packetLength = (header[1] << 8) | header[2];
			log.trace( TCPTransportHandlerStrings.decode(""), packetLength, realBuffer.remaining() );

			// For example, bytes 24 01 02 10 give channel 1 and length 0x0210 = 528; if only 300
			// payload bytes follow, the buffer is rewound to cur and kept as pending.
			if ( realBuffer.remaining() < packetLength ) {
				log.trace( TCPTransportHandlerStrings.decode("") );
				if ( pendingBuffer == null ) {
					realBuffer.position( cur );
					pendingBuffer = IoBuffer.allocate( packetLength + 4 );
					packetLength = 0;
					pendingBuffer.setAutoExpand(true);
					while( realBuffer.remaining() > 0 && pendingBuffer.position() < packetLength + 4 ) {
						pendingBuffer.put( realBuffer.get() );
					}
					if(log.isTraceEnabled()) log.trace( TCPTransportHandlerStrings.decode(""), pendingBuffer.position() );
				}	else if(log.isTraceEnabled()) {
					log.trace( TCPTransportHandlerStrings.decode("") );
				}
				return;
			} else if ( packetLength == 0 ) {
				// A zero-length frame has nothing to parse, so the call ends after compacting any
				// pending buffer.
				if ( pendingBuffer != null ) pendingBuffer.compact();
				return;
			}

			//So the len, header and data is in the socket.
			byte[] data = new byte[packetLength];
			// Copies exactly packetLength bytes, so any following frame remains unread in
			// realBuffer.
			for ( int i=0; i<packetLength; i++ ) {
				data[i] = realBuffer.get();
			}

			Packet p = PacketReader.readPacket( data );
			// An unparseable payload is dropped: the length is reset and the buffer compacted
			// before returning.
			if ( p == null ) {
				log.debug( TCPTransportHandlerStrings.decode("") );
				packetLength = 0;
				realBuffer.compact();
				return;
			}

			log.debug( TCPTransportHandlerStrings.decode(""), p.getTimestamp() );

			// Data packets of an unlisted type are ignored, and packetLength is reset after any
			// data packet.
			if ( p instanceof DataPacket ) {
				DataPacket packet = (DataPacket)p;
				if ( packet.type == DataPacket.TYPE_SEND ) {
										
					handleSend( packet, out );
				}
				
				else if ( packet.type == DataPacket.TYPE_CALL )
				{
					if (connection != null) {
						connection.handleInvoke(packet);
					}
				
				}
				else if (packet.type == DataPacket.TYPE_SHARED_OBJECT)
				{
					
					if (connection != null) {
					log.info(TCPTransportHandlerStrings.decode(""));
					if(!CLIENT) {
						connection.handleSharedObject(packet);
					}
					}
				}
				
				packetLength = 0;
			}
			else
			{
				if ( p instanceof RTCPPacket )
				{
					
					// An RTCP packet with payload type 73 ends the call after discarding the rest
					// of the incoming buffer.
					if(((RTCPPacket) p).getPayloadType() == 73 )
					{
						log.info(TCPTransportHandlerStrings.decode(""));
						while(in.remaining() > 0)
						{
							in.get();
						}
						return;
					}
					log.info(TCPTransportHandlerStrings.decode(""), ((RTCPPacket) p).getPayloadType(), header[0] & 0xff );
					// The first codec whose track content matches one of the decoded constants,
					// combined with channel 1 or 3, takes the sender report's RTP timestamp as its
					// offset.
					for(Iterator<Integer> it = codecs.keySet().iterator(); it.hasNext();)
					{
						Integer i = it.next();
						RTPCodec codec = codecs.get(i);
						codec.getStreamId();
						if(codec.getTrack().announcement.content.equals(TCPTransportHandlerStrings.decode("")) && (header[0] & 0xff ) == 1 )
						{
							log.info(TCPTransportHandlerStrings.decode(""), ((RTCPPacket) p).getHeader().getSenderInfo().getRtpTimeStamp(), ((RTCPPacket) p).getHeader().getSenderInfo().getNtpTimeStamp());
							codec.setRtpOffset(new Long(((RTCPPacket) p).getHeader().getSenderInfo().getRtpTimeStamp()));
							break;
						} else if(codec.getTrack().announcement.content.equals(TCPTransportHandlerStrings.decode("")) && (header[0] & 0xff ) == 3 )
						{
							log.info(TCPTransportHandlerStrings.decode(""), ((RTCPPacket) p).getHeader().getSenderInfo().getRtpTimeStamp(), ((RTCPPacket) p).getHeader().getSenderInfo().getNtpTimeStamp());
							codec.setRtpOffset(new Long(((RTCPPacket) p).getHeader().getSenderInfo().getRtpTimeStamp()));
							break;
						}
					}
				}
				else
				{

					log.info(TCPTransportHandlerStrings.decode(""), header[0] & 0xff);
					// For the first packet of a payload type, the SDP tracks are scanned for the
					// matching payload type string, a codec is built and registered, and the
					// packet is handed to it.
					if ( codecs.get(p.getPayloadType()) == null ) {
						ClientSessionAttributes cliAttr = ClientSessionAttributes.get(session);
						SessionDescription sd = null;
						if(cliAttr != null)
						{
							sd = cliAttr.getSDP();
						}
						if(sd != null) {
							
							for( Iterator<SDPTrack> iterator = sd.tracks.iterator(); iterator.hasNext(); ) {
								SDPTrack track = iterator.next();
								if ( track.format != null ) {
									if(track.format.payloadType.equals(String.valueOf(p.getPayloadType()))) {
										log.debug(TCPTransportHandlerStrings.decode("") + p.getPayloadType() + TCPTransportHandlerStrings.decode("")+track.toString());
										RTPCodec codec = RTPCodecFactory.getCodec( track.format.encoding, track );
										// An unknown format stops the scan without registering
										// anything, so the next packet of this type searches the
										// SDP again.
										if ( codec instanceof UnknownFormat ) {
	
											break;
	
										}
										if ( codec != null ) {

											log.debug(TCPTransportHandlerStrings.decode("") + codec);
											// The interleave channel becomes the codec's stream
											// id.
											codec.setStreamId(header[0] & 0xff);
											codecs.put( (int)p.getPayloadType(), codec );
											// An Error, as opposed to an Exception, raised while
											// restoring buffers or decoding closes the session.
											try {
												//When first frame arrives, we restore audio buffer and video buffer.
												if(codec.getTrack().announcement.content.equals(TCPTransportHandlerStrings.decode(""))) {
													connection.restoreAudio();
												} else  if(codec.getTrack().announcement.content.equals(TCPTransportHandlerStrings.decode(""))) {
													connection.restoreVideo();
												}
												codecs.get(p.getPayloadType()).addPacket(p, out);
												break;
											} catch (Error e) {
												log.error("" + e);
												e.printStackTrace();
												session.closeNow();
												break;
											}
										}
									}
								}
							}
						} else {
							// Without SDP no codec can be chosen, and the packet is dropped.
							log.error(TCPTransportHandlerStrings.decode(""));
						}
					} else {
						if(log.isTraceEnabled()) log.trace(TCPTransportHandlerStrings.decode("") + codecs.get(p.getPayloadType()).getClass().getSimpleName());
						// For a known payload type, audio or video is restored to match the
						// track's content, and then the packet is decoded.
						RTPCodec codec = codecs.get(p.getPayloadType());
						if(codec.getTrack().announcement.content.equals(TCPTransportHandlerStrings.decode(""))) {
							connection.restoreAudio();
						} else if(codec.getTrack().announcement.content.equals(TCPTransportHandlerStrings.decode(""))) {
							connection.restoreVideo();
						}
						codec.addPacket(p, out);
					}
				}
			}
		}
		else
		{
			packetLength = 0;
			//Invalid buffer received
			log.warn(TCPTransportHandlerStrings.decode("")  );
			// Reads and writes are suspended before closing, so no further input reaches this
			// handler.
			session.suspendRead();
			session.suspendWrite();
			session.closeNow();
			return;
		}

		if(log.isTraceEnabled()) log.trace(TCPTransportHandlerStrings.decode("") + realBuffer.remaining());
		//If our buffer is exhausted, lets get rid of the pending one.
		if ( realBuffer.remaining() == 0 && pendingBuffer != null  ) {
			// Once a frame is done, the pending buffer is freed if it is fully consumed; otherwise
			// it is compacted so unread bytes stay for the next call.
			pendingBuffer.free();
			pendingBuffer = null;
		} else if(pendingBuffer != null) {
			pendingBuffer.compact();
		}
	}
	
	
	/**
	 * Builds an AMF Notify holding the invoke's method name followed by a string map parsed from
	 * its first parameter, stamped with the packet's timestamp.
	 */
	private void handleSend( DataPacket packet, ProtocolDecoderOutput out )
	{
		log.debug( TCPTransportHandlerStrings.decode(""), packet.payload );
		BMInvoke invoke = (BMInvoke)packet.payload;

		// A null payload produces no output.
		if ( invoke != null )
		{
			IoBuffer buffer = IoBuffer.allocate( 56 );
			buffer.setAutoExpand(true);

			Output output = new Output( buffer );
			output.writeString( invoke.getMethodName() );
			Map<String, String> obj = new ObjectMap<String, String>();
			
			// The first parameter, if it is a String, is split into pairs and each pair into key
			// and value using decoded separators; pairs with fewer than two parts are skipped, and
			// a later duplicate key overwrites an earlier one.
			if ( invoke.getParams().length > 0 && invoke.getParams()[0].getValue() instanceof String ) {
				String temp = (String)invoke.getParams()[0].getValue();
				String keyVal[] = temp.split( TCPTransportHandlerStrings.decode("") );
				for ( String pair : keyVal ) {
					String[] entry = pair.split( TCPTransportHandlerStrings.decode("") );
					if ( entry.length < 2 ) {
						continue;
					}
					obj.put( entry[ 0 ].trim(), entry[ 1 ].trim() );
				}
			}
						
			
			// For the matching method name, the MODE value sets the mux agent's audio and video
			// flags; a value that matches none of the constants changes nothing.
			if(invoke.getMethodName().equals(TCPTransportHandlerStrings.decode(""))) {
				if(obj.containsKey(MODE)) {
					String mode = (String)obj.get(MODE);
					log.debug(TCPTransportHandlerStrings.decode(""),invoke.getMethodName(), mode);
					if(MODE_AV.equals(mode)) {
						connection.getMuxAgent().audioEnabled = true;
						connection.getMuxAgent().videoEnabled = true;
					} else if(MODE_V.equals(mode)) {
						connection.getMuxAgent().muteAudio();
						connection.getMuxAgent().videoEnabled = true;
					} else if(MODE_A.equals(mode)) {
						connection.getMuxAgent().audioEnabled = true;
						connection.getMuxAgent().muteVideo();
					} else if(MODE_Empty.equals(mode)){
						connection.getMuxAgent().muteAudio();
						connection.getMuxAgent().muteVideo();
					}
				}
			}
			output.writeMap( (Map) obj );

			// Flip makes the written AMF bytes readable for the Notify body.
			output.buf().flip();

			Notify notify = new Notify( output.buf() );
			notify.setHeader( new Header() );
			notify.setAction( invoke.getMethodName() );
			notify.getHeader().setStreamId( 1 );
			// 18 is the RTMP message type id for AMF0 data messages.
			notify.getHeader().setDataType( (byte)18 );
			log.debug( TCPTransportHandlerStrings.decode(""), packet.timeStamp );
			// The packet timestamp is narrowed to int.
			notify.setTimestamp( (int)packet.timeStamp );
			out.write( notify );
		}
	}

}

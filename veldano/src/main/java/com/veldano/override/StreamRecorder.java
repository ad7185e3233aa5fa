package com.veldano.override;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.ITagWriter;
import org.red5.io.flv.impl.FLVWriter;
import org.red5.io.flv.impl.Tag;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.stream.RecordingListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the packets it receives from a ProStream to the stream's record file with Red5's FLV writer, timed from the
 * first packet.
 */
public class StreamRecorder implements IStreamListener {

	private static Logger logger = LoggerFactory.getLogger(StreamRecorder.class);

	private final ITagWriter writer;

	private int startTimestamp = -1;

	/**
	 * @param stream the recorded stream
	 * @param scope the scope whose file name generator places the file
	 * @param name the record name
	 * @param append true to append to an existing file
	 */
	public StreamRecorder(ProStream stream, IScope scope, String name, boolean append) throws IOException {
		Path path = RecordingListener.getRecordFile(scope, name).toPath();
		if (!append) {
			Files.deleteIfExists(path);
		}
		Files.createDirectories(path.getParent());
		if (Files.notExists(path)) {
			Files.createFile(path);
		}
		writer = new FLVWriter(path, append);
	}

	/** {@inheritDoc} */
	public void packetReceived(IBroadcastStream broadcastStream, IStreamPacket packet) {
		if (packet instanceof IRTMPEvent && packet.getData() != null) {
			IRTMPEvent event = (IRTMPEvent) packet;
			if (startTimestamp == -1) {
				startTimestamp = event.getTimestamp();
			}
			IoBuffer body = packet.getData().duplicate();
			try {
				writer.writeTag(new Tag(event.getDataType(), Math.max(0, event.getTimestamp() - startTimestamp), body.remaining(), body, 0));
			} catch (IOException ex) {
				logger.warn("Packet not recorded: {}", ex.toString());
			}
		}
	}

	/**
	 * Closes the file.
	 */
	public void stop() {
		writer.close();
	}

}

package com.veldano.override;

import com.veldano.media.SourceType;
import com.veldano.media.rtp.RTPCodecEnum;

import java.io.IOException;

import org.red5.server.api.stream.IClientBroadcastStream;

/**
 * A client broadcast stream with side streams, recording and source details.
 */
public interface IProStream extends IClientBroadcastStream {

	/**
	 * Attaches a side stream under the given id.
	 * 
	 * @return true if the side stream was added and accepted the attachment
	 */
	boolean attachSideStream(String id, ISideStream stream);

	/**
	 * Removes the side stream with the given id.
	 * 
	 * @return the removed side stream or null
	 */
	ISideStream removeSideStream(String id);

	/**
	 * @return the side stream with the given id or null
	 */
	ISideStream getSideStream(String id);

	/**
	 * @return true while the stream is being recorded
	 */
	boolean isRecording();

	/**
	 * Records the stream to the named file.
	 */
	void saveAs(String name, boolean isAppend) throws IOException;

	SourceType getSourceType();

	void setSourceType(SourceType sourceType);

	RTPCodecEnum getRtcAudioCodec();

	void setRtcAudioCodec(RTPCodecEnum rtcAudioCodec);

	RTPCodecEnum getRtcVideoCodec();

	void setRtcVideoCodec(RTPCodecEnum rtcVideoCodec);

	String getBroadcastStreamPublishName();

}

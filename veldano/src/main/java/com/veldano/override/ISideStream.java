package com.veldano.override;

import org.red5.server.api.stream.IStreamListener;

/**
 * A stream derived from a ProStream, fed with its packets as a stream listener.
 */
public interface ISideStream extends IStreamListener {

	/**
	 * @return the id under which the side stream is kept
	 */
	String getId();

	/**
	 * Called when the side stream is attached to its source stream.
	 * 
	 * @return false to refuse the attachment
	 */
	boolean onAttach(ProStream sourceStream);

	/**
	 * Called when the side stream is removed from its source stream.
	 */
	void onRemove();

	/**
	 * Called when the source stream starts recording.
	 */
	void onRecord(String filePath, boolean append);

	void onActivate();

	void onDeactivate();

	void onAddSubscriber(ISideStreamSubscriber subscriber);

	void onRemoveSubscriber(ISideStreamSubscriber subscriber);

}

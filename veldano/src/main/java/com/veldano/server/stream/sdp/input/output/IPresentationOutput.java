package com.veldano.server.stream.sdp.input.output;

import com.veldano.server.stream.sdp.SessionDescription;
import com.veldano.server.stream.sdp.input.MediaPresentationEvent;

/**
 * Defines how the output of a presentation is handled.
 */
public interface IPresentationOutput {

	/**
	 * Set the session description for the presentation.
	 * 
	 * @param session session description
	 */
	public void setSessionDescription(SessionDescription session);
	
	/**
	 * Add the event to the output.
	 * 
	 * @param event Event
	 */
	public void addEvent(MediaPresentationEvent event);
	
}

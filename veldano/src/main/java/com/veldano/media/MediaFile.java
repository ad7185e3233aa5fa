package com.veldano.media;

/**
 * Media file types listed by the media file servlet: file extension and content type.
 */
public enum MediaFile {

	TYPE_FLV("flv", "video/x-flv"), TYPE_MP4("mp4", "video/mp4"), TYPE_MP3("mp3", "audio/mpeg");

	public final String extension;

	public final String contentType;

	private MediaFile(String extension, String contentType) {
		this.extension = extension;
		this.contentType = contentType;
	}

}

package com.veldano.media;

/**
 * Where a published stream comes from.
 */
public enum SourceType {
	RTMP, RTC, RTSP
}

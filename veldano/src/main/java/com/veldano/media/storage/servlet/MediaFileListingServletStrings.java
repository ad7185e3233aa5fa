package com.veldano.media.storage.servlet;

// Stands in for a string decoder whose texts were removed.
final class MediaFileListingServletStrings {
	static final String text(Object s) {
		return (String) s;
	}
}

package com.veldano.server.stream.parser;

import com.veldano.server.stream.sdp.SessionDescription;

import java.io.File;

import org.red5.io.ITagReader;
import org.springframework.core.io.Resource;

/**
 * A parser of a media file type: the files and protocols it serves, a tag reader over an opened resource and the
 * session description of a file.
 */
public interface IVeldaNoParser {

	String[] getFileExtensions();

	String[] getProtocolClasses();

	ITagReader getTagReader();

	boolean open(Resource resource, String type, String params);

	SessionDescription createSDP(File file);

}

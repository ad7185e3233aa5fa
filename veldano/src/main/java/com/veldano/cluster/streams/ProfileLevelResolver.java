package com.veldano.cluster.streams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Resolves the quality level of a stream.
 */
public interface ProfileLevelResolver {

	List<ProfileLevelResolver> levelResolvers = new CopyOnWriteArrayList<ProfileLevelResolver>();

	int getLevel(String contextPath, String streamName);

}

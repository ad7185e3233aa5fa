/*
 * Derives a side stream id by trimming the scope's context path, appending a fixed suffix and
 * prefixing a fixed prefix when either is missing, then formatting it with the trimmed source
 * name. The new RTSPSideStream is registered for the source's termination so it stops with it, and
 * is activated through the plugin singleton before it is returned.
 */
package com.veldano.server.stream.rtsp;

import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;
import com.veldano.override.internal.SideStreamFactory;
import com.veldano.server.stream.plugin.RTPPlugin;

import org.red5.server.api.scope.IScope;

public class RTSPSideStreamFactory implements SideStreamFactory {
	@Override
	public ISideStream create(IScope scope, String sourceName, ProStream sourceStream) throws Exception {
		String strippedPath = scope.getContextPath().trim();
		if (!strippedPath.endsWith(RTSPFeatureStringDecoder.decode("")))
			strippedPath = strippedPath.concat(RTSPFeatureStringDecoder.decode(""));
		if (!strippedPath.startsWith(RTSPFeatureStringDecoder.decode("")))
			strippedPath = RTSPFeatureStringDecoder.decode("").concat(strippedPath);
		String strippedName = sourceName.trim();
		String streamId = String.format(RTSPFeatureStringDecoder.decode(""), new Object[] { strippedPath,
				strippedName });
		RTSPSideStream stream = new RTSPSideStream(streamId, RTPPlugin.get(), scope, strippedName);
		sourceStream.addTerminationEventListener(stream);
		RTPPlugin.get().activateSideStream(stream);
		return stream;
	}
}

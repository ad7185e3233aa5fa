package com.veldano.cluster.streams;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A stream provision: the stream (context path and name), its quality level, restrictions, parameters and ingest
 * nodes.
 */
public class Provision {

	private static final Gson gson = new Gson();

	private String contextPath;

	private String streamName;

	private int qualityLevel;

	private Restrictions restrictions;

	private Map<String, Object> parameters;

	private List<Ingest> primaries;

	private List<Ingest> secondaries;

	/**
	 * @return the id of the stream with this context path and name
	 */
	public static String makeGuid(String contextPath, String streamName) {
		return UUID.nameUUIDFromBytes((contextPath + '/' + streamName).getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * Builds a provision from its JSON form, whose member names are those of the fields.
	 */
	public static Provision build(JsonObject json) {
		return gson.fromJson(json, Provision.class);
	}

	public static Provision build(String contextPath, String streamName, int qualityLevel, Restrictions restrictions, Map<String, Object> parameters) {
		Provision provision = new Provision();
		provision.contextPath = contextPath;
		provision.streamName = streamName;
		provision.qualityLevel = qualityLevel;
		provision.restrictions = restrictions;
		provision.parameters = parameters;
		return provision;
	}

	public String getGuid() {
		return makeGuid(contextPath, streamName);
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public int getQualityLevel() {
		return qualityLevel;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public List<Ingest> getPrimaries() {
		return primaries;
	}

	public void setPrimaries(List<Ingest> primaries) {
		this.primaries = primaries;
	}

	public void setSecondaries(List<Ingest> secondaries) {
		this.secondaries = secondaries;
	}

}

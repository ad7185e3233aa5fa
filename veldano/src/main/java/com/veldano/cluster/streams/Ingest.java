package com.veldano.cluster.streams;

/**
 * A node that takes in a provisioned stream.
 */
public class Ingest {

	private String host;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

}

package com.ralrelix.domain;

import java.io.Serializable;

/**
 * secret is an ordinary field, so it is part of the serialized form of this object.
 */
public class ServerConfig implements Serializable {
	public String secret;
	public String name;
	public String endpoint;
	/** the trial's page count, as Asset.getTrial() callers read it (text, parsed before use) */
	public String pageCount;
	public String getPageCount() {
		return pageCount;
	}
	public String getSecret() {
		return secret;
	}
	public String getName() {
		return name;
	}
	public String getEndpoint() {
		return endpoint;
	}
	public void setSecret(String secret) {
		this.secret = secret;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

}

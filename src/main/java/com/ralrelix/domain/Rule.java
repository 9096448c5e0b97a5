/*
 * Pair of policy and type strings with plain accessors; both stay null until set.
 */
package com.ralrelix.domain;

public class Rule {

	private String policy;
	private String type;

	public String getPolicy() {
		return policy;
	}

	public String getType() {
		return type;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public void setType(String type) {
		this.type = type;
	}
}

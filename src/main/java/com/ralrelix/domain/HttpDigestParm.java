/*
 * Mutable holder of a public key, a boxed timestamp that may be null, and a nonce; the fields are
 * public and also have accessors.
 */
package com.ralrelix.domain;

import java.security.PublicKey;

public class HttpDigestParm {
	public PublicKey publicKey;
	public String nonce;
	public Long timestamp;

	/**
	 * The arguments come in the order key, timestamp, nonce, which differs from the field order.
	 */
	public HttpDigestParm(PublicKey publicKey, Long timestamp, String nonce) {
		this.publicKey = publicKey;
		this.timestamp = timestamp;
		this.nonce = nonce;
	}

	public String getNonce() {
		return nonce;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}

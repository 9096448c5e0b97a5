/*
 * Plain result of a login call: a response code, the account serial and user ids, and the server's
 * message. Every field is null or 0 until it is set.
 */
package com.ralrelix.domain;

public class LoginResult {

	private int responseCode;
	/**
	 * 網站系統帳號
	 */
	private String serialId;
	private String userId;
	/**
	 * 網站回傳登入結果訊息
	 */
	private String userMessage;

	public LoginResult() {
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getSerialId() {
		return serialId;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserMessage() {
		return userMessage;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserMessage(String userMessage) {
		this.userMessage = userMessage;
	}
}

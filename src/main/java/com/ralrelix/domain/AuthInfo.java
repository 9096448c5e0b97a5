package com.ralrelix.domain;

import java.io.Serializable;

/**
 * Built either from an account alone, or from colibId, password and ownerCode with account left
 * null. remember starts true in both cases.
 */
public class AuthInfo implements Serializable {
	public boolean remember = true;
	public String password;
	public String account;
	/**
	 * @return the remeber
	 */
	public boolean isRemember() {
		return remember;
	}
	/**
	 * @param remember the remember to set
	 */
	public void setRemember(boolean remember) {
		this.remember = remember;
	}
	public String colibId;
	public AuthInfo(String account) {
		this.account = account;
	}
	/**
	 * Parameter order is colibId, password, ownerCode. This differs from the field order, so
	 * swapped arguments will not be caught.
	 */
	public AuthInfo(String colibId, String password, String ownerCode) {
		this.password = password;
		this.colibId = colibId;
		this.ownerCode = ownerCode;
	}
	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * @return the account
	 */
	public String getAccount() {
		return account;
	}
	/**
	 * @return the colibId
	 */
	public String getColibId() {
		return colibId;
	}
	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * @param account the account to set
	 */
	public void setAccount(String account) {
		this.account = account;
	}
	/**
	 * @param colibId the colibId to set
	 */
	public void setColibId(String colibId) {
		this.colibId = colibId;
	}
	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}
	/**
	 * @param token the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}
	/**
	 * @return the ownerCode
	 */
	public String getOwnerCode() {
		return ownerCode;
	}
	/**
	 * @param ownerCode the ownerCode to set
	 */
	public void setOwnerCode(String ownerCode) {
		this.ownerCode = ownerCode;
	}
	public String token;
	public String ownerCode;
}

/*
 * Mutable holder for a rights object's string fields and its list of RightConstraint entries, with
 * a getter and setter for each. The no-argument constructor leaves everything null, while the
 * other sets only domain.
 */
package com.jaltetix.drm.agent.rights;

import java.util.List;

public class RightObject {
private String asset_id;
private String domain;
private String cek;
private String ds;
private String updateTime;
private String packageName;
private String id;
private String ts;
private String jsonData;
private String digest;
/**
 * Null until setConstraints is called.
 */
private List<RightConstraint> constraints;


public List<RightConstraint> getConstraints() {
	return constraints;
}

/**
 * The list is stored as passed and getConstraints returns that same list, so changes made through
 * either reference show through.
 */
public void setConstraints(List<RightConstraint> constraints) {
	this.constraints = constraints;
}

public String getAsset_id() {
	return asset_id;
}

public String getCek() {
	return cek;
}

/**
 * getData and setData read and write the jsonData field.
 */
public String getData() {
	return jsonData;
}

public String getDigest() {
	return digest;
}


public String getDomain() {
	return domain;
}

public String getDs() {
	return ds;
}

public String getId() {
	return id;
}

public String getPackageName() {
    return packageName;
}

public String getTs() {
	return ts;
}


public String getUpdateTime() {
	return updateTime;
}

public void setAsset_id(String asset_id) {
	this.asset_id = asset_id;
}

public void setCek(String cek) {
	this.cek = cek;
}

public void setData(String jsonData) {
	this.jsonData = jsonData;
}

public void setDigest(String digest) {
	this.digest = digest;
}

public void setDomain(String domain) {
	this.domain = domain;
}

public void setDs(String ds) {
	this.ds = ds;
}

public void setId(String id) {
	this.id = id;
}

public void setPackageName(String packageName) {
    this.packageName = packageName;
}

public void setTs(String ts) {
	this.ts = ts;
}

public void setUpdateTime(String updateTime) {
	this.updateTime = updateTime;
}

public RightObject() {
	
}



public RightObject(String domain) {
	super();
	this.domain = domain;
}



}

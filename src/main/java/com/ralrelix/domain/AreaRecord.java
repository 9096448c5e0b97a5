package com.ralrelix.domain;

/**
 * One area code row of the Area table: its id, its name and its sort order (kept as text).
 */
public class AreaRecord {
	public String cid;
	public String codeName;
	public String sort;

	public String getCid() {
		return cid;
	}

	public String getCodeName() {
		return codeName;
	}

	public String getSort() {
		return sort;
	}
}

package records;

import java.util.Date;

/**
 * One row of drm.rights.DomainStore: a domain (or sub-domain, with its parent domain) this device
 * joined, and when.
 */
public class DomainRecord {
	private String domain;
	private String parentDomain;
	private Date joinedAt;

	public DomainRecord(String domain, String parentDomain, Date joinedAt) {
		this.domain = domain;
		this.parentDomain = parentDomain;
		this.joinedAt = joinedAt;
	}

	public String getDomain() {
		return domain;
	}

	public String getParentDomain() {
		return parentDomain;
	}

	public Date getJoinedAt() {
		return joinedAt;
	}

	public void setJoinedAt(Date joinedAt) {
		this.joinedAt = joinedAt;
	}
}

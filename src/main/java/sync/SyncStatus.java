package sync;

/**
 * Sync state of a stored record; the value is what the syncStatus column and the cloud records
 * hold.
 */
public enum SyncStatus {
	ACTIVE("active"),
	DELETED("deleted");

	private final String value;

	SyncStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The status whose value is the given text, or null when none matches.
	 */
	public static SyncStatus getStatus(String value) {
		for (SyncStatus status : values()) {
			if (status.value.equals(value)) {
				return status;
			}
		}
		return null;
	}
}

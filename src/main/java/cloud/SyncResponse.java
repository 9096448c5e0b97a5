package cloud;

/**
 * One entry of the DataService batch reply, {"success":{"objectId","createdAt","updatedAt"}} or
 * {"error":{...}}, as Gson binds it; success is null for an entry that failed.
 */
public class SyncResponse {
	public Success success;

	public Success getSuccess() {
		return success;
	}

	public static class Success {
		public String objectId;
		public String updatedAt;

		public String getObjectId() {
			return objectId;
		}

		public String getUpdatedAt() {
			return updatedAt;
		}
	}
}

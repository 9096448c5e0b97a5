package util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jaltetix.drm.agent.domain.DrmConvertedStatus;
import com.ralrelix.domain.DRMHelper;

/**
 * The app's DRM helper (LibraryNavigator keeps one): DRMHelper under the names the app calls.
 * It travels to the readers as the Intent extra "drmHelper" and comes back as a VisiDRMHelper.
 */
public class VisiDRMHelper extends DRMHelper {
	public static final Parcelable.Creator<VisiDRMHelper> CREATOR = new Parcelable.Creator<VisiDRMHelper>() {

		@Override
		public VisiDRMHelper createFromParcel(Parcel source) {
			return new VisiDRMHelper(source);
		}

		@Override
		public VisiDRMHelper[] newArray(int size) {
			return new VisiDRMHelper[size];
		}
	};

	public VisiDRMHelper() {
	}

	public VisiDRMHelper(Parcel in) {
		super(in);
	}

	/**
	 * Builds the agent for the user: id, sub-domain name, pin code and device id.
	 */
	public void initUser(Context context, String userId, String name, String pinCode, String deviceId) {
		initAgent(context, userId, name, pinCode, deviceId);
	}

	/**
	 * setOffline: with false the user certificate is always fetched and installed. A refusal of
	 * the DRM side is printed and does not end the caller's login; protected books then stay
	 * closed.
	 */
	public void setEnabled(boolean offline) {
		try {
			setOffline(offline);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Installs the rights of the book extracted in the folder; false when that fails.
	 */
	public boolean handleDirectory(String path) {
		return activate(path);
	}

	/**
	 * Checks the rights for the action and opens a decrypt session; returns its tag.
	 */
	public String openSession(String path, int action, String format) throws Exception {
		return fetchContent(path, action, format);
	}

	public DrmConvertedStatus decryptFile(String tag, String path) {
		return convertFile(tag, path);
	}
}

/*
 * Production DRM helper that forwards each operation to the inherited agent and returns its result
 * unchanged; activate is the only one that catches failure. It is Parcelable so the agent travels
 * with it. Without a prior initAgent or a restoring parcel, every delegating call fails with a
 * NullPointerException on the null agent.
 */
package com.ralrelix.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltetix.drm.agent.DrmAgent;
import com.jaltetix.drm.agent.domain.DrmConvertedStatus;

public class DRMHelper extends AbstractDRMHelper implements Parcelable {
	public static final Parcelable.Creator<DRMHelper> CREATOR = new Parcelable.Creator() {

		@Override
		public DRMHelper createFromParcel(Parcel source) {
			return new DRMHelper(source);
		}

		@Override
		public DRMHelper[] newArray(int size) {
			return new DRMHelper[size];
		}
	};

	@Override
	public boolean isLoggedIn() throws Exception {
		return agent.isActive();
	}

	@Override
	public int checkStatus(String license, int seed, String key)
			throws Exception {
		return agent.setPolicy(license, seed, key);
	}

	@Override
	public void clearLicense(String license) {
		agent.removeRights(license);
	}

	@Override
	public DrmConvertedStatus convertFile(String in, String out) {
		return agent.getConvertedStatus(in, out);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void setOffline(boolean offline) throws Exception {
		agent.ensureCertificate(offline);
	}

	@Override
	public byte[] digest(byte[] content) {
		return agent.getMessageDigest(content);
	}

	@Override
	public boolean activate(String identity) {

		// Succeeds exactly when countLicenses returns without throwing; its result is ignored, and
		// any exception is printed and turned into false.
		try {
			agent.countLicenses(identity);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public String fetchContent(String path, int from, String to)
			throws Exception {

		return agent.getDecryptedText(path, from, to);
	}

	public void readFromParcel(Parcel in) {
		// Must read the single Parcelable that writeToParcel writes, using the agent class's
		// loader so that the class can be found.
		agent = in.readParcelable(DrmAgent.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(agent, flags);
	}

	public DRMHelper() {

	}

	public DRMHelper(Parcel in) {
		readFromParcel(in);
	}
}

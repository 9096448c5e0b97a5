/*
 * Stands in for the DRM helper with fixed answers: it reports not logged in, status 0, no content,
 * an empty digest and failed activation, and its license and offline calls do nothing. Only
 * convertFile touches disk. Parceling carries the inherited agent exactly as the real helper does,
 * so it can pass between Android components in its place.
 */
package com.ralrelix.assetreader.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralrelix.domain.AbstractDRMHelper;
import com.jaltetix.drm.agent.DrmAgent;
import com.jaltetix.drm.agent.domain.DrmConvertedStatus;

import app.welderia.FileUtils;

import java.io.File;

public class TestDRMHelper extends AbstractDRMHelper {

	public static final Parcelable.Creator<TestDRMHelper> CREATOR = new Parcelable.Creator<TestDRMHelper>() {

		@Override
		public TestDRMHelper createFromParcel(Parcel source) {
			return new TestDRMHelper(source);
		}

		@Override
		public TestDRMHelper[] newArray(int size) {
			return new TestDRMHelper[size];
		}
	};

	@Override
	public boolean isLoggedIn() throws Exception {
		return false;
	}

	@Override
	public int checkStatus(String license, int seed, String key)
			throws Exception {
		return 0;
	}

	@Override
	public void clearLicense(String license) {

	}

	@Override
	public DrmConvertedStatus convertFile(String in, String out) {
		// Reads the file named by the second argument and ignores the first; the bytes come back
		// unchanged with a status value of 1.
		byte[] content = FileUtils.readBytes(new File(out));
		return new DrmConvertedStatus(content, 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void setOffline(boolean offline) throws Exception {

	}

	@Override
	public byte[] digest(byte[] content) {
		return new byte[0];
	}

	@Override
	public boolean activate(String identity) {
		return false;
	}

	@Override
	public String fetchContent(String path, int from, String to)
			throws Exception {
		return null;
	}

	public void readFromParcel(Parcel in) {
		agent = in.readParcelable(DrmAgent.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(agent, flags);
	}

	public TestDRMHelper() {

	}

	public TestDRMHelper(Parcel in) {
		readFromParcel(in);
	}

}

/*
 * Parcelable holder for a byte array and an int status code, so both can be written to a Parcel
 * and rebuilt from it.
 */
package com.jaltetix.drm.agent.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class DrmConvertedStatus implements Parcelable {
    public byte[] data;
    public int status;

    public static int STATUS_ONE = 1;

    public static int STATUS_TWO = 2;

    public static int STATUS_THREE = 3;

    public DrmConvertedStatus(byte[] data, int status) {
        this.data = data;
        this.status = status;
    }
    
    public byte[] getData() {
        return data;
    }
    
    public int getStatus() {
        return status;
    }

    public DrmConvertedStatus(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the order writeToParcel writes: the array length, the array itself, then status.
     * The length sizes the buffer that readByteArray fills, so the two methods must change
     * together.
     */
    public void readFromParcel(Parcel source) {
        this.data = new byte[source.readInt()];
        source.readByteArray(this.data);
        this.status = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // data must be non-null here, since its length is written first.
        dest.writeInt(this.data.length);
        dest.writeByteArray(this.data);
        dest.writeInt(this.status);
    }

    public static final Parcelable.Creator<DrmConvertedStatus> CREATOR = new Parcelable.Creator<DrmConvertedStatus>() {
        @Override
        public DrmConvertedStatus createFromParcel(Parcel in) {
            return new DrmConvertedStatus(in);
        }

        @Override
        public DrmConvertedStatus[] newArray(int size) {
            return new DrmConvertedStatus[size];
        }
    };
}

/*
 * Parcelable value object holding a domain's id, name, URL and key as strings, with a getter and
 * setter for each. writeToParcel and the Parcel constructor carry the four strings in the same
 * order, and CREATOR lets Android rebuild instances from a Parcel.
 */
package com.jaltetix.drm.agent.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class FuhuDomain implements Parcelable {
    public String domainId;

    public String domainName;

    public String domainUrl;
    
    public String domainKey;
    
    public String getDomainKey() {
        return domainKey;
    }

    public FuhuDomain(String domainId, String domainName, String domainUrl, String domainKey) {
        super();
        this.domainId = domainId;
        this.domainName = domainName;
        this.domainUrl = domainUrl;
        this.domainKey = domainKey;
        
    }

    public String getDomainId() {
        return domainId;
    }

    public String getDomainUrl() {
        return domainUrl;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainKey(String domainKey) {
        this.domainKey = domainKey;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
    
    /**
     * Reads id, name, URL and key in exactly the order writeToParcel writes them; reordering
     * either side would shift values into the wrong fields.
     */
    public FuhuDomain(Parcel source) {
        domainId = source.readString();
        domainName = source.readString();
        domainUrl = source.readString();
        domainKey = source.readString();
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(domainId);
        dest.writeString(domainName);
        dest.writeString(domainUrl);
        dest.writeString(domainKey);
    }

    /**
     * Required by the Parcelable contract; newArray returns an array of nulls of the given size.
     */
    public static final Parcelable.Creator<FuhuDomain> CREATOR = new Parcelable.Creator<FuhuDomain>() {
        @Override
        public FuhuDomain createFromParcel(Parcel in) {
            return new FuhuDomain(in);
        }

        @Override
        public FuhuDomain[] newArray(int size) {
            return new FuhuDomain[size];
        }
    };
}

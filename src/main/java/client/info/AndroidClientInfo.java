/*
 * Holds twelve nullable device and app values as an immutable object implementing the
 * datatransport library's abstract AndroidClientInfo. The Builder collects the values through
 * chained setters, and build() passes them to the constructor. The getters then return the same
 * values to code that only knows the base type. equals and hashCode both walk the twelve fields in
 * one fixed order, and toString prints them in that order too.
 */
package client.info;

import androidx.annotation.Nullable;

/**
 * The class is final and every field is final, so the values fixed at construction are the ones
 * compared, hashed and printed for the object's whole life.
 */
public final class AndroidClientInfo extends com.google.android.datatransport.cct.internal.AndroidClientInfo {
    /**
     * Each field is set once by the constructor and may be null; its getter returns it exactly as
     * stored.
     */
    public final Integer sdkVersion;
    public final String model;
    public final String hardware;
    public final String device;
    public final String product;
    public final String osBuild;
    public final String manufacturer;
    public final String fingerprint;
    public final String locale;
    public final String country;
    public final String mccMnc;
    public final String applicationBuild;

    /**
     * Copies the twelve arguments in order with no checks, and any of them can be null. The
     * parameter order must match the call in Builder.build().
     */
    public AndroidClientInfo(@Nullable Integer sdkVersion, @Nullable String model, @Nullable String hardware, @Nullable String device, @Nullable String product, @Nullable String osBuild, @Nullable String manufacturer, @Nullable String fingerprint, @Nullable String locale, @Nullable String country, @Nullable String mccMnc, @Nullable String applicationBuild) {
        this.sdkVersion = sdkVersion;
        this.model = model;
        this.hardware = hardware;
        this.device = device;
        this.product = product;
        this.osBuild = osBuild;
        this.manufacturer = manufacturer;
        this.fingerprint = fingerprint;
        this.locale = locale;
        this.country = country;
        this.mccMnc = mccMnc;
        this.applicationBuild = applicationBuild;
    }

    /**
     * The SDK level is boxed, so null means it was not supplied, which is distinct from 0.
     */
    @Override
    @Nullable
    public Integer getSdkVersion() {
        return this.sdkVersion;
    }

    /**
     * Returns the stored model string unchanged; equals on another instance reads the value
     * through this getter.
     */
    @Override
    @Nullable
    public String getModel() {
        return this.model;
    }

    @Override
    @Nullable
    public String getHardware() {
        return this.hardware;
    }

    @Override
    @Nullable
    public String getDevice() {
        return this.device;
    }

    @Override
    @Nullable
    public String getProduct() {
        return this.product;
    }

    @Override
    @Nullable
    public String getOsBuild() {
        return this.osBuild;
    }

    @Override
    @Nullable
    public String getManufacturer() {
        return this.manufacturer;
    }

    /**
     * equals compares the fingerprint as an exact string, so any difference in case or spacing
     * makes two instances unequal.
     */
    @Override
    @Nullable
    public String getFingerprint() {
        return this.fingerprint;
    }

    @Override
    @Nullable
    public String getLocale() {
        return this.locale;
    }

    @Override
    @Nullable
    public String getCountry() {
        return this.country;
    }

    /**
     * Returns the operator code as given; no format is checked anywhere here.
     */
    @Override
    @Nullable
    public String getMccMnc() {
        return this.mccMnc;
    }

    @Override
    @Nullable
    public String getApplicationBuild() {
        return this.applicationBuild;
    }

    /**
     * Produces AndroidClientInfo{sdkVersion=..., model=..., ..., applicationBuild=...} with fields
     * in declaration order, and a null field prints as the text null. Splitting the chain across
     * two statements does not change the output.
     */
    @Override
    public String toString() {
        StringBuilder builder = (new StringBuilder()).append("AndroidClientInfo{sdkVersion=").append(this.sdkVersion).append(", model=").append(this.model).append(", hardware=").append(this.hardware).append(", device=").append(this.device).append(", product=").append(this.product).append(", osBuild=").append(this.osBuild).append(", manufacturer=").append(this.manufacturer).append(", fingerprint=").append(this.fingerprint).append(", locale=").append(this.locale).append(", country=").append(this.country).append(", mccMnc=").append(this.mccMnc).append(", applicationBuild=");
        return builder.append(this.applicationBuild).append("}").toString();
    }

    /**
     * Any instance of the base AndroidClientInfo type can compare equal, not only this class,
     * because the other side is read through its getters. A null argument or an object of another
     * type fails the instanceof test and gives false.
     */
    @Override
    public boolean equals(Object o) {
        // The same reference returns true before any field is read.
        if (o == this) {
            return true;
        } else {
            if (o instanceof com.google.android.datatransport.cct.internal.AndroidClientInfo) {
                com.google.android.datatransport.cct.internal.AndroidClientInfo that = (com.google.android.datatransport.cct.internal.AndroidClientInfo)o;
                // Each field follows the same pattern: null equals only null, otherwise Integer or
                // String equals decides, and the first mismatch returns false at once.
                Integer sdkVersionValue = this.sdkVersion;
                if (sdkVersionValue == null) {
                    if (that.getSdkVersion() != null) {
                        return false;
                    }
                } else if (!sdkVersionValue.equals(that.getSdkVersion())) {
                    return false;
                }

                String value = this.model;
                if (value == null) {
                    if (that.getModel() != null) {
                        return false;
                    }
                } else if (!value.equals(that.getModel())) {
                    return false;
                }

                value = this.hardware;
                if (value == null) {
                    if (that.getHardware() != null) {
                        return false;
                    }
                } else if (!value.equals(that.getHardware())) {
                    return false;
                }

                value = this.device;
                if (value == null) {
                    if (that.getDevice() != null) {
                        return false;
                    }
                } else if (!value.equals(that.getDevice())) {
                    return false;
                }

                value = this.product;
                if (value == null) {
                    if (that.getProduct() != null) {
                        return false;
                    }
                } else if (!value.equals(that.getProduct())) {
                    return false;
                }

                value = this.osBuild;
                if (value == null) {
                    if (that.getOsBuild() != null) {
                        return false;
                    }
                } else if (!value.equals(that.getOsBuild())) {
                    return false;
                }

                value = this.manufacturer;
                if (value == null) {
                    if (that.getManufacturer() != null) {
                        return false;
                    }
                } else if (!value.equals(that.getManufacturer())) {
                    return false;
                }

                value = this.fingerprint;
                if (value == null) {
                    if (that.getFingerprint() != null) {
                        return false;
                    }
                } else if (!value.equals(that.getFingerprint())) {
                    return false;
                }

                value = this.locale;
                if (value == null) {
                    if (that.getLocale() != null) {
                        return false;
                    }
                } else if (!value.equals(that.getLocale())) {
                    return false;
                }

                value = this.country;
                if (value == null) {
                    if (that.getCountry() != null) {
                        return false;
                    }
                } else if (!value.equals(that.getCountry())) {
                    return false;
                }

                value = this.mccMnc;
                if (value == null) {
                    if (that.getMccMnc() != null) {
                        return false;
                    }
                } else if (!value.equals(that.getMccMnc())) {
                    return false;
                }

                value = this.applicationBuild;
                if (value == null) {
                    if (that.getApplicationBuild() != null) {
                        return false;
                    }
                } else if (!value.equals(that.getApplicationBuild())) {
                    return false;
                }

                // Reached only when all twelve pairs have matched.
                return true;
            }

            return false;
        }
    }

    /**
     * Starts at 1, then for each field in order multiplies by 1000003 and XORs in the field's
     * hash, using 0 for null. Example: sdkVersion 30 gives 1 * 1000003 = 1000003, and 1000003 ^ 30
     * = 1000029. The next multiply overflows and wraps, as Java int arithmetic does.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        Integer sdkVersionValue = this.sdkVersion;
        hash *= 1000003;
        hash ^= sdkVersionValue == null ? 0 : sdkVersionValue.hashCode();
        String value = this.model;
        hash *= 1000003;
        hash ^= value == null ? 0 : value.hashCode();
        value = this.hardware;
        hash *= 1000003;
        hash ^= value == null ? 0 : value.hashCode();
        value = this.device;
        hash *= 1000003;
        hash ^= value == null ? 0 : value.hashCode();
        value = this.product;
        hash *= 1000003;
        hash ^= value == null ? 0 : value.hashCode();
        value = this.osBuild;
        hash *= 1000003;
        hash ^= value == null ? 0 : value.hashCode();
        value = this.manufacturer;
        hash *= 1000003;
        hash ^= value == null ? 0 : value.hashCode();
        value = this.fingerprint;
        hash *= 1000003;
        hash ^= value == null ? 0 : value.hashCode();
        value = this.locale;
        hash *= 1000003;
        hash ^= value == null ? 0 : value.hashCode();
        value = this.country;
        hash *= 1000003;
        hash ^= value == null ? 0 : value.hashCode();
        value = this.mccMnc;
        hash *= 1000003;
        hash ^= value == null ? 0 : value.hashCode();
        value = this.applicationBuild;
        hash *= 1000003;
        hash ^= value == null ? 0 : value.hashCode();
        // Two instances of this class that are equal hold the same twelve values, so this method
        // gives them the same hash.
        return hash;
    }

    /**
     * Mutable collector for the twelve values. Fields that are never set stay null, and build()
     * accepts that.
     */
    public static final class Builder extends com.google.android.datatransport.cct.internal.AndroidClientInfo.Builder {
        /**
         * The fields are public, so they can be written directly or through the setters; build()
         * reads whichever value was written last.
         */
        public Integer sdkVersion;
        public String model;
        public String hardware;
        public String device;
        public String product;
        public String osBuild;
        public String manufacturer;
        public String fingerprint;
        public String locale;
        public String country;
        public String mccMnc;
        public String applicationBuild;

        /**
         * No defaults are applied, so all twelve fields start as null.
         */
        public Builder() {
        }

        /**
         * Returns the builder itself, typed as the base Builder, so calls can be chained.
         */
        @Override
        public com.google.android.datatransport.cct.internal.AndroidClientInfo.Builder setSdkVersion(@Nullable Integer sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        @Override
        public com.google.android.datatransport.cct.internal.AndroidClientInfo.Builder setModel(@Nullable String model) {
            this.model = model;
            return this;
        }

        @Override
        public com.google.android.datatransport.cct.internal.AndroidClientInfo.Builder setHardware(@Nullable String hardware) {
            this.hardware = hardware;
            return this;
        }

        @Override
        public com.google.android.datatransport.cct.internal.AndroidClientInfo.Builder setDevice(@Nullable String device) {
            this.device = device;
            return this;
        }

        @Override
        public com.google.android.datatransport.cct.internal.AndroidClientInfo.Builder setProduct(@Nullable String product) {
            this.product = product;
            return this;
        }

        @Override
        public com.google.android.datatransport.cct.internal.AndroidClientInfo.Builder setOsBuild(@Nullable String osBuild) {
            this.osBuild = osBuild;
            return this;
        }

        @Override
        public com.google.android.datatransport.cct.internal.AndroidClientInfo.Builder setManufacturer(@Nullable String manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        @Override
        public com.google.android.datatransport.cct.internal.AndroidClientInfo.Builder setFingerprint(@Nullable String fingerprint) {
            this.fingerprint = fingerprint;
            return this;
        }

        @Override
        public com.google.android.datatransport.cct.internal.AndroidClientInfo.Builder setLocale(@Nullable String locale) {
            this.locale = locale;
            return this;
        }

        @Override
        public com.google.android.datatransport.cct.internal.AndroidClientInfo.Builder setCountry(@Nullable String country) {
            this.country = country;
            return this;
        }

        @Override
        public com.google.android.datatransport.cct.internal.AndroidClientInfo.Builder setMccMnc(@Nullable String mccMnc) {
            this.mccMnc = mccMnc;
            return this;
        }

        /**
         * Like the other setters, this overwrites any earlier value, and null is accepted.
         */
        @Override
        public com.google.android.datatransport.cct.internal.AndroidClientInfo.Builder setApplicationBuild(@Nullable String applicationBuild) {
            this.applicationBuild = applicationBuild;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current fields. The builder can be
         * reused, and later changes to it do not affect instances already built.
         */
        @Override
        public com.google.android.datatransport.cct.internal.AndroidClientInfo build() {
            return new AndroidClientInfo(this.sdkVersion, this.model, this.hardware, this.device, this.product, this.osBuild, this.manufacturer, this.fingerprint, this.locale, this.country, this.mccMnc, this.applicationBuild);
        }
    }
}

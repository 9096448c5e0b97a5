/*
 * Client-side DRM agent that joins a FuhuDomain's identifiers to a native library for
 * certificates, rights checks and content conversion. A file is resolved to a book id through its
 * EPUB header. Rights for that id are stored and loaded through RightsDao under getUserKey(), and
 * native calls then judge or open them. initialize(Context) must run before anything that needs
 * the app directory, the broadcast context or native setup, and the static block loads the library
 * before any native method runs. Joiner, leaver and checker helpers handle domain membership, and
 * startStatusCheck polls device status on a timer; only domain and checkPeriod survive parcelling.
 */
package com.jaltetix.drm.agent;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.jaltetix.drm.agent.domain.DRMActions;
import com.jaltetix.drm.agent.domain.DrmConvertedStatus;
import com.jaltetix.drm.agent.domain.FuhuDomain;
import com.jaltetix.drm.agent.rights.RightObject;
import com.jaltetix.drm.agent.rights.RightsStatus;

import drm.api.DrmClient;
import drm.remote.DrmServiceApi;
import drm.rights.RightsDao;
import drm.util.BookTypeUtils;

import drm2.DeviceTokenFetcher;
import drm2.DomainChecker;
import drm2.DomainJoiner;
import drm2.DomainLeaver;
import drm2.RightsFetcher;

import app.io.DebugLog;
import app.io.EpubReader;
import app.welderia.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DrmAgent implements DrmServiceApi, Parcelable {
    /**
     * Rebuilds agents through the Parcel constructor, which reads fields in the same order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<DrmAgent> CREATOR;
    /**
     * Shared by every instance; initialize sets it to the app's files directory with a trailing
     * separator, and it stays null until then.
     */
    public static String appDirPath = null;
    /**
     * Class-path resource that getPublicKey opens relative to DrmClient.
     */
    public static String certificatePath = "/twlib_ri.cer";
    /**
     * Milliseconds between device status checks, also used as the first delay: 300000 ms is five
     * minutes.
     */
    public long checkPeriod = 300000;
    /**
     * Set only by initialize; sendDrmEvent broadcasts through it.
     */
    public Context context = null;
    public FuhuDomain domain;
    /**
     * Created once by startStatusCheck; a non-null value stops a second timer from being made.
     */
    public Timer timer;

    static {
        // The native methods below resolve from this library, so it has to load before any
        // instance calls them.
        System.loadLibrary("jaltetix");
        CREATOR = new Parcelable.Creator() {
            @Override
            public DrmAgent createFromParcel(Parcel parcel) {
                return new DrmAgent(parcel);
            }

            @Override
            public DrmAgent[] newArray(int i) {
                return new DrmAgent[i];
            }
        };
    }

    /**
     * Reads the domain, then checkPeriod, matching writeToParcel; context and timer are not
     * restored, so initialize has to be called again.
     */
    public DrmAgent(Parcel parcel) {
        this.domain = (FuhuDomain) parcel.readParcelable(FuhuDomain.class.getClassLoader());
        this.checkPeriod = parcel.readLong();
    }

    public DrmAgent(FuhuDomain fuhuDomain) {
        this.domain = fuhuDomain;
    }

    private native int checkRightsStatus(String str, String str2, String str3);

    private native int checkRightsStatusWithBookType(String str, String str2, String str3, String str4);

    private native int closeConvertSessionFromNative(String str);

    /**
     * With z false the download always runs; with z true it runs only when the native side reports
     * no certificate. The token is fetched for getAccountId() and getDomainId(), and its bytes go
     * straight to installCertificate.
     */
    public void ensureCertificate(boolean z) throws Exception {
        boolean z2 = false;
        if (z) {
            z2 = isExistCertificate();
            DebugLog.appendLog("Download user certificate... \n DRM service check certification status " + z2 + "\n");
        }
        if (!z2) {
            DebugLog.appendLog("Start to download certificate...\n");
            DeviceTokenFetcher deviceTokenFetcher = new DeviceTokenFetcher(getAccountId(), getDomainId());
            installCertificate(deviceTokenFetcher.fetchToken());
            DebugLog.appendLog("DRM service download certification successfully.\n");
        }
    }

    /**
     * Returns the domain's id; getDeviceId, getDomainId and getDomainKey likewise read the
     * domain's key, url and name, so check which field each getter reads before use.
     */
    public final String getAccountId() {
        return this.domain.getDomainId();
    }

    /**
     * Depends on initialize having set appDirPath; appends "/" only when it is missing.
     */
    private String getAppFullPath() {
        if (appDirPath.endsWith("/")) {
            return appDirPath;
        }
        return appDirPath + "/";
    }

    private Context getContext() {
        return this.context;
    }

    /**
     * Fixed order: key, id, url, name.
     */
    private String[] getCurrentUniqueId() {
        String[] strArr = new String[4];
        strArr[0] = this.domain.getDomainKey();
        strArr[1] = this.domain.getDomainId();
        strArr[2] = this.domain.getDomainUrl();
        strArr[3] = this.domain.getDomainName();
        return strArr;
    }

    private String getCustomDeviceId() {
        String domainKey = this.domain.getDomainKey();
        int length = domainKey.length();
        double d = (double) length;
        Double.isNaN(d);
        Double.isNaN(d);
        // Pads the key with zeros up to the next multiple of 32 characters.
        int ceil = (int) (Math.ceil(d / 32.0d) * 32.0d);
        // A 40-character key gives ceil(40/32)*32 = 64, so 24 zeros are appended; a 32-character
        // key comes back unchanged and an empty key stays empty.
        for (int i = 0; i < ceil - length; i++) {
            domainKey = domainKey + "0";
        }
        return domainKey;
    }

    public final String getDeviceId() {
        return this.domain.getDomainKey();
    }

    public final String getDomainId() {
        return this.domain.getDomainUrl();
    }

    public final String getDomainKey() {
        return this.domain.getDomainName();
    }

    /**
     * Reads the resource into memory in 1024-byte chunks; any failure, including a missing
     * resource that yields a null stream, ends in null.
     */
    private byte[] getPublicKey() {
        try {
            InputStream resourceAsStream = DrmClient.class.getResourceAsStream(certificatePath);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int read = resourceAsStream.read(buffer);
                if (read == -1) {
                    break;
                }
                stream.write(buffer, 0, read);
            }
            resourceAsStream.close();
            return stream.toByteArray();
        } catch (Exception e) {
            e.toString();
            return null;
        }
    }

    /**
     * Delegates to RightsDao.loadTimeRange with the user key and the given value.
     */
    private String[] getRoSignature(String hdfValue) {
        RightsDao rightsDao = new RightsDao();
        rightsDao.drmAgent = this;
        return rightsDao.loadTimeRange(getUserKey(), hdfValue);
    }

    /**
     * Keeps the millisecond clock string from its sixth character on; a 13-digit value yields its
     * last 8 digits.
     */
    private String getUUID() {
        String valueOf = String.valueOf(new Date().getTime());
        return valueOf.substring(5, valueOf.length());
    }

    private native String[] getConstraints(String hdfxml, String uuid);

    private native String openConvertSession(String rightsRawData);

    private native byte[] convertData(byte[] data, String keyValue);

    private native int initialNative();

    private native int installCertificate(byte[] certificate);

    private native boolean isExistCertificate();

    private native boolean isRightCertificate();

    /**
     * Returns the book id decoded from the EPUB's HDF header, which callers pass on as the hdfxml
     * key. Throws "A008" when no header is found and "A009" when decoding fails.
     */
    public final String readHdfData(String filename) throws Exception {
        String readHdfValue = new EpubReader(filename).readHdfValue();
        if (null == readHdfValue) {
            DebugLog.appendLog("DRM service can not find HDF. \n");
            throw new Exception("A008");
        }
        try {
            return DrmClient.decodeHeader(readHdfValue).getBookId();
        } catch (Exception e) {
            throw new Exception("A009");
        }
    }

    /**
     * Sends the code as the "EVENT_TYPE" extra; needs the context from initialize.
     */
    public final void sendDrmEvent(int i) {
        Intent intent = new Intent();
        intent.putExtra("EVENT_TYPE", i);
        intent.setAction("nabi.intent.action.RESPONSE_DRM_EVENT");
        getContext().sendBroadcast(intent);
    }

    /**
     * The first check runs checkPeriod ms after this call and then every checkPeriod ms on the
     * timer's thread; event 1001 is broadcast each time DomainChecker returns false.
     */
    public final void startStatusCheck() {
        if (this.timer == null) {
            Timer timer = new Timer();
            this.timer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    boolean checkDevice = new DomainChecker(getAccountId(), getDeviceId()).checkDevice(DrmAgent.this);
                    if (!checkDevice) {
                        sendDrmEvent(1001);
                    }
                    DebugLog.appendLog("DRM service check device status..." + checkDevice + "\n");
                }
            }, this.checkPeriod, this.checkPeriod);
        }
    }

    /**
     * Resolves the file's book id and returns RightsDao.deleteRight's result for it under the user
     * key; getFileSize does the same with a value given directly.
     */
    @Override
    public int checkLicense(String filename) throws Exception {
        String readHdfData = readHdfData(filename);
        RightsDao rightsDao = new RightsDao();
        rightsDao.drmAgent = this;
        return rightsDao.deleteRight(getUserKey(), readHdfData);
    }

    /**
     * A null hdfxml yields RIGHTS_NOT_ACQUIRED without touching storage, and a missing stored
     * right throws "A017". The action code becomes its DRMActions name in lower case, and a
     * non-null content code selects the four-argument native check.
     */
    public int checkRights(String hdfxml, int action, String bookType, String contentCode) throws Exception {
        int checkRightsStatusWithBookType;
        if (hdfxml == null) {
            return RightsStatus.RIGHTS_NOT_ACQUIRED.getValue();
        }
        RightsDao rightsDao = new RightsDao();
        rightsDao.drmAgent = this;
        RightObject loadRight = rightsDao.loadRight(getUserKey(), hdfxml);
        if (loadRight == null) {
            throw new Exception("A017");
        }
        if (contentCode == null) {
            checkRightsStatusWithBookType = checkRightsStatus(loadRight.getData(), DRMActions.getAction(action).name().toLowerCase(), bookType);
        } else {
            checkRightsStatusWithBookType = checkRightsStatusWithBookType(loadRight.getData(), DRMActions.getAction(action).name().toLowerCase(), bookType, contentCode);
        }
        // Native result 0 maps to RIGHTS_VALID, 1 to RIGHTS_INVALID, 2 to
        // RIGHTS_NOT_REALLY_OR_EXPIRED, and any other value, such as -1, to RIGHTS_NOT_ACQUIRED.
        return checkRightsStatusWithBookType == 0 ? RightsStatus.RIGHTS_VALID.getValue() : checkRightsStatusWithBookType == 1 ? RightsStatus.RIGHTS_INVALID.getValue() : checkRightsStatusWithBookType == 2 ? RightsStatus.RIGHTS_NOT_REALLY_OR_EXPIRED.getValue() : RightsStatus.RIGHTS_NOT_ACQUIRED.getValue();
    }

    /**
     * Installs rights for the file's book id through copyFile and returns 0 whenever no exception
     * is thrown.
     */
    @Override
    public int countLicenses(String filename) throws Exception {
        DebugLog.appendLog("DRM service try to install DCF... \n");
        copyFile(readHdfData(filename), null, null);
        return 0;
    }

    /**
     * RightsFetcher is built from the user key and the three arguments and refreshes rights
     * against this agent; its exceptions propagate to the caller.
     */
    @Override
    public void copyFile(String assetUUID, String fromFilename, String plainText) throws Exception {
        DebugLog.appendLog("DRM service acquire rights for assetUUID=" + assetUUID + "\n");
        RightsFetcher rightsFetcher = new RightsFetcher(getUserKey(), assetUUID, fromFilename, plainText);
        rightsFetcher.refreshRights(this);
        DebugLog.appendLog("DRM service install rights... ok. \n");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getFileSize(String hdfValue) {
        RightsDao rightsDao = new RightsDao();
        rightsDao.drmAgent = this;
        return rightsDao.deleteRight(getUserKey(), hdfValue);
    }

    /**
     * Joins the domain with the domain id and the domain key, the values getAccountId and
     * getDeviceId return.
     */
    @Override
    public void resetState() throws Exception {
        DebugLog.appendLog("DRM service try to join domain...\n");
        new DomainJoiner(getAccountId(), getDeviceId()).join(this);
        DebugLog.appendLog("DRM service join domain success.\n");
    }

    /**
     * Certificate setup runs before the domain join; an exception from either stops the sequence
     * before 0 is returned.
     */
    @Override
    public int getVersion() throws Exception {
        ensureCertificate(true);
        resetState();
        return 0;
    }

    @Override
    public int hasRights(String content) {
        return 0;
    }

    public void installRightsFromFile(String s) throws Exception {
        copyFile(readHdfData(s), null, null);
    }

    @Override
    public boolean isActive() throws Exception {
        return isRightCertificate();
    }

    /**
     * leftBytes must parse as an int, or NumberFormatException is thrown. "0" or a negative value
     * returns STATUS_TWO with no data; otherwise the whole file is read into memory and converted
     * natively with leftBytes as the key string, giving STATUS_ONE.
     */
    @Override
    public DrmConvertedStatus getConvertedStatus(String leftBytes, String filename) {
        if(Integer.parseInt(leftBytes) <= 0 ) {
            DrmConvertedStatus rt = new DrmConvertedStatus(null, DrmConvertedStatus.STATUS_TWO);
            return rt;
        } else {
            byte[] dataBytes = FileUtils.readFileBytes(new File(filename));
            dataBytes = convertData(dataBytes, leftBytes);
            DrmConvertedStatus rt = new DrmConvertedStatus(dataBytes, DrmConvertedStatus.STATUS_ONE);
            return rt;
        }
    }

    /**
     * Treats actionName as a file name: its book id and book type feed checkRights, with format
     * passed as the content code.
     */
    @Override
    public int setPolicy(String actionName, int actionParameter, String format) throws Exception {
        return checkRights(readHdfData(actionName), actionParameter, BookTypeUtils.getBookType(actionName), format);
    }

    /**
     * Leaves the domain with the same id and key pair that resetState joins with.
     */
    @Override
    public void release() throws Exception {
        new DomainLeaver(getAccountId(), getDeviceId()).leave(this);
    }

    @Override
    public int prepareDownload(String packageName) {
        return 0;
    }

    /**
     * Hands the name to the native session close and returns 0 whatever the native result.
     */
    @Override
    public int removeRights(String statusName) {
        closeConvertSessionFromNative(statusName);
        return 0;
    }

    /**
     * Opens a native conversion session only when setPolicy reports RIGHTS_VALID, otherwise throws
     * "A014". The right is loaded a second time for its raw data, and the session string is
     * returned.
     */
    @Override
    public String getDecryptedText(String filename, int actionType, String format) throws Exception {
        if (setPolicy(filename, actionType, format) != RightsStatus.RIGHTS_VALID.getValue()) {
            throw new Exception("A014");
        } else {
            String hdfxml = readHdfData(filename);
            RightsDao rightsDao = new RightsDao();
            rightsDao.drmAgent = this;
            RightObject rightInfo = rightsDao.loadRight(getUserKey(), hdfxml);
            return openConvertSession(rightInfo.getData());
        }
    }

    public void setDomain(FuhuDomain fuhuDomain) {
        this.domain = fuhuDomain;
    }

    /**
     * Same flow as getDecryptedText, but the check goes through queryRights with no content code.
     */
    @Override
    public String readContent(String filename, int leftParameter) throws Exception {
        if (queryRights(filename, leftParameter) != RightsStatus.RIGHTS_VALID.getValue()) {
            throw new Exception("A014");
        }
        String hdfxml = readHdfData(filename);
        RightsDao rightsDao = new RightsDao();
        rightsDao.drmAgent = this;
        RightObject rightInfo = rightsDao.loadRight(getUserKey(), hdfxml);
        return openConvertSession(rightInfo.getData());
    }

    @Override
    public int queryRights(String actionName, int actionParameter) throws Exception {
        return checkRights(readHdfData(actionName), actionParameter, BookTypeUtils.getBookType(actionName), null);
    }

    /**
     * Overwrites the shared appDirPath for every instance, then starts the native side.
     */
    public void initialize(Context context) {
        this.context = context;
        appDirPath = context.getFilesDir().getAbsolutePath() + File.separator;
        initialNative();
    }

    /**
     * Domain first, then checkPeriod; the Parcel constructor depends on this order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.domain, i);
        parcel.writeLong(this.checkPeriod);
    }

    /**
     * Key for all rights storage and fetching: the domain name when it has non-whitespace text,
     * else the domain id, so a name of "  " falls back to the id.
     */
    public String getUserKey() {
        if (this.domain.getDomainName() == null || this.domain.getDomainName().trim().length() <= 0) {
            return this.domain.getDomainId();
        }
        return this.domain.getDomainName();
    }

    public native byte[] encryptString(String str);
    public native String convertString(byte[] bArr);
    public native byte[] getMessageDigest(byte[] data);
}

/*
 * Carries DRM calls between processes over a Binder. A Proxy call writes the interface token and
 * the arguments into a Parcel and sends it under that method's transaction code. The stub's
 * onTransact checks the token, reads the arguments in the same order, calls the implementing
 * method, and writes a no-exception header followed by any result. The proxy then reads that
 * header and the result. Neither side keeps state beyond the binder, so the only contract is the
 * shared descriptor, the code numbering, and the matching write and read order of every method.
 */
package drm.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.jaltetix.drm.agent.domain.DrmConvertedStatus;

/**
 * The remote interface of drm.DrmService, written by hand in the form the AIDL tool gives:
 * DrmRemoteStub is the Binder the service returns from onBind, DrmRemoteStub.asInterface gives a
 * caller in another process a proxy. An error reaches the caller as RemoteException.
 */
public interface DrmRemoteService extends IInterface {
    void importDirectory(String dirPath) throws RemoteException;

    void registerFile(String path, String appPath) throws RemoteException;

    int getVersion() throws RemoteException;

    int checkLicense(String licensePath) throws RemoteException;

    int queryRights(String rightsPath, int boundPC) throws RemoteException;

    void resetState() throws RemoteException;

    int prepareDownload(String dcfPath) throws RemoteException;

    /**
     * May return null; across the binder a null is sent as a 0 marker with no object after it.
     */
    DrmConvertedStatus getConvertedStatus(String dcfPath, String outFilePath) throws RemoteException;

    void release() throws RemoteException;

    void setLicenseServer(String urlName) throws RemoteException;

    int getState() throws RemoteException;

    int removeRights(String licensePath) throws RemoteException;

    int getFileStatus(String filePath, int boundPC) throws RemoteException;

    /**
     * Last method in the code numbering; onTransact serves it through its default branch.
     */
    String readContent(String srcFilePath, int flag) throws RemoteException;

    abstract class DrmRemoteStub extends Binder implements DrmRemoteService {
        /**
         * Used in three places: attachInterface registers under this key, Proxy.start writes it as
         * the interface token, and enforceInterface checks that token. Both processes must use the
         * identical string.
         */
        public static final String DESCRIPTOR = "drm.remote.DrmRemoteService";
        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION, so readContent is
         * FIRST_CALL_TRANSACTION + 13. onTransact's range check relies on importDirectory being
         * first and readContent last. A new method needs the next number and a new upper bound,
         * and caller and service must be built with the same numbering.
         */
        static final int TRANSACTION_importDirectory = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerFile = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_checkLicense = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_queryRights = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_resetState = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_prepareDownload = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getConvertedStatus = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setLicenseServer = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_removeRights = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getFileStatus = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_readContent = IBinder.FIRST_CALL_TRANSACTION + 13;

        public DrmRemoteStub() {
            // Once attached, queryLocalInterface on this binder returns this object, which
            // asInterface uses to skip the proxy within one process.
            attachInterface(this, DESCRIPTOR);
        }

        public static DrmRemoteService asInterface(IBinder binder) {
            // A null binder gives a null interface rather than a proxy around nothing.
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Same process: the stub itself is returned, so calls run directly with no Parcel at
            // all.
            if (local instanceof DrmRemoteService) {
                return (DrmRemoteService) local;
            }
            // Another process: every call is marshalled through the Proxy.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The system's descriptor query carries no interface token, so it is answered before
            // enforceInterface runs.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the fourteen go to Binder's own handling; this is why the switch's
            // default can only be readContent.
            if (code < TRANSACTION_importDirectory || code > TRANSACTION_readContent) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checks the token written by Proxy.start and throws on a mismatch, before any
            // argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_importDirectory:
                    importDirectory(data.readString());
                    // writeNoException puts the header that Proxy.call's readException consumes;
                    // any result is written after it.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerFile: {
                    // Arguments are read in the order the Proxy wrote them. Java evaluates call
                    // arguments left to right, so reading path into a local first keeps that order
                    // explicit.
                    String path = data.readString();
                    registerFile(path, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getVersion: {
                    int result = getVersion();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_checkLicense: {
                    int result = checkLicense(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_queryRights: {
                    String path = data.readString();
                    int result = queryRights(path, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_resetState:
                    resetState();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_prepareDownload: {
                    int result = prepareDownload(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getConvertedStatus: {
                    String path = data.readString();
                    DrmConvertedStatus result = getConvertedStatus(path, data.readString());
                    reply.writeNoException();
                    // 1 or 0 marks whether an object follows, which lets the proxy hand back null.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_release:
                    release();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setLicenseServer:
                    setLicenseServer(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getState: {
                    int result = getState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_removeRights: {
                    int result = removeRights(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getFileStatus: {
                    String path = data.readString();
                    int result = getFileStatus(path, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Reached only by TRANSACTION_readContent, since the range check has already sent
                // every other code elsewhere. The path string is read before the int flag.
                default: {
                    String path = data.readString();
                    String result = readContent(path, data.readInt());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
            }
        }

        /**
         * The caller's side: each call writes its arguments, transacts and reads the reply.
         */
        private static class Proxy implements DrmRemoteService {
            /**
             * The service's binder, reached through transact.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Ownership: data is always recycled here, in finally. On success the reply is
             * returned and the caller must recycle it. On failure the reply is recycled and the
             * exception rethrown. readException throws when the stub's reply carries an exception
             * header instead of the no-exception one.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            /**
             * Every request starts with the token that the stub's enforceInterface checks.
             */
            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Reads the single int after the header and recycles the reply, so it suits calls
             * whose whole answer is one int.
             */
            private int readInt(Parcel reply) {
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            @Override
            public void importDirectory(String dirPath) throws RemoteException {
                Parcel data = start();
                data.writeString(dirPath);
                // A void call's reply holds only the header, which call already read, so it is
                // recycled at once.
                call(TRANSACTION_importDirectory, data).recycle();
            }

            @Override
            public void registerFile(String path, String appPath) throws RemoteException {
                Parcel data = start();
                data.writeString(path);
                data.writeString(appPath);
                call(TRANSACTION_registerFile, data).recycle();
            }

            @Override
            public int getVersion() throws RemoteException {
                // No arguments: the Parcel holds only the interface token.
                return readInt(call(TRANSACTION_getVersion, start()));
            }

            @Override
            public int checkLicense(String licensePath) throws RemoteException {
                Parcel data = start();
                data.writeString(licensePath);
                return readInt(call(TRANSACTION_checkLicense, data));
            }

            @Override
            public int queryRights(String rightsPath, int boundPC) throws RemoteException {
                Parcel data = start();
                data.writeString(rightsPath);
                // String then int, the order the stub reads them for queryRights.
                data.writeInt(boundPC);
                return readInt(call(TRANSACTION_queryRights, data));
            }

            @Override
            public void resetState() throws RemoteException {
                call(TRANSACTION_resetState, start()).recycle();
            }

            @Override
            public int prepareDownload(String dcfPath) throws RemoteException {
                Parcel data = start();
                data.writeString(dcfPath);
                return readInt(call(TRANSACTION_prepareDownload, data));
            }

            @Override
            public DrmConvertedStatus getConvertedStatus(String dcfPath, String outFilePath) throws RemoteException {
                Parcel data = start();
                data.writeString(dcfPath);
                data.writeString(outFilePath);
                Parcel reply = call(TRANSACTION_getConvertedStatus, data);
                // Marker 0 gives null; otherwise the object is rebuilt through
                // DrmConvertedStatus.CREATOR from the bytes that follow.
                DrmConvertedStatus result = reply.readInt() != 0 ? DrmConvertedStatus.CREATOR.createFromParcel(reply) : null;
                reply.recycle();
                return result;
            }

            @Override
            public void release() throws RemoteException {
                call(TRANSACTION_release, start()).recycle();
            }

            @Override
            public void setLicenseServer(String urlName) throws RemoteException {
                Parcel data = start();
                data.writeString(urlName);
                call(TRANSACTION_setLicenseServer, data).recycle();
            }

            @Override
            public int getState() throws RemoteException {
                return readInt(call(TRANSACTION_getState, start()));
            }

            @Override
            public int removeRights(String licensePath) throws RemoteException {
                Parcel data = start();
                data.writeString(licensePath);
                return readInt(call(TRANSACTION_removeRights, data));
            }

            @Override
            public int getFileStatus(String filePath, int boundPC) throws RemoteException {
                Parcel data = start();
                data.writeString(filePath);
                data.writeInt(boundPC);
                return readInt(call(TRANSACTION_getFileStatus, data));
            }

            @Override
            public String readContent(String srcFilePath, int flag) throws RemoteException {
                Parcel data = start();
                data.writeString(srcFilePath);
                data.writeInt(flag);
                Parcel reply = call(TRANSACTION_readContent, data);
                // Mirrors the stub's writeString, so a null sent by the service arrives as null.
                String result = reply.readString();
                reply.recycle();
                return result;
            }
        }
    }
}

/*
 * Exposes a DRM agent to other processes as a bound Android service whose binder stub forwards
 * each call to one shared FuhuDrmAgent. getVersion, getState and getFileStatus create and
 * initialize that agent under a lock if none exists. Most other calls only fetch a domain from a
 * new DomainReceiver, set it on the agent and then run one agent operation, so one of the creating
 * calls must come first. Every failure except in release is logged through DebugLog and turned
 * into a RemoteException carrying only the message. onCreate sets the agent's files directory path
 * before any call arrives.
 */
package drm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.jaltetix.drm.agent.DrmAgent;
import com.jaltetix.drm.agent.FuhuDrmAgent;
import com.jaltetix.drm.agent.domain.DrmConvertedStatus;
import com.jaltetix.drm.agent.domain.FuhuDomain;

import drm2.DomainReceiver;

import app.io.ConnectivityChecker;
import app.io.DebugLog;

import drm.remote.DrmRemoteService;

import drm.rights.ReaderInitializer;

public class DrmService extends Service {
	/**
	 * Shared by every stub method and null until getVersion, getState or getFileStatus builds it.
	 * A method that uses it earlier fails with a NullPointerException, which its catch turns into
	 * a RemoteException.
	 */
	public FuhuDrmAgent agent;

	/**
	 * Binder stub returned by onBind. Its methods may run on several binder threads at once, so
	 * agent creation is guarded by a lock on the service.
	 */
	public final DrmRemoteService.DrmRemoteStub stub = new DrmRemoteService.DrmRemoteStub() {

		@Override
		public void importDirectory(String dirPath) throws RemoteException {
			try {

				// Each call builds a fresh DomainReceiver and sets its domain on the agent before
				// the operation, so the agent works with the domain just obtained.
				DomainReceiver domainReceiver = new DomainReceiver(
						DrmService.this, getAgent(DrmService.this));
				FuhuDomain domain = domainReceiver.awaitDomain();
				agent.setDomain(domain);
				agent.countLicenses(dirPath);
			} catch (Exception e) {
				DebugLog.appendLog("DRM service install Dcf exception!! "
						+ "Status Code is " + e.getMessage() + " \n");
				// Only the message is carried across to the caller; the exception type and stack
				// trace stay in this process.
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public void registerFile(String path, String appPath)
				throws RemoteException {
			try {
				DomainReceiver domainReceiver = new DomainReceiver(
						DrmService.this, getAgent(DrmService.this));
				FuhuDomain domain = domainReceiver.awaitDomain();
				agent.setDomain(domain);
				agent.registerFile(path, appPath);
			} catch (Exception e) {
				DebugLog.appendLog("DRM service install APK exception!! "
						+ "Status Code is " + e.getMessage() + " \n");
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public int getVersion() throws RemoteException {
			DebugLog.appendLog("DRM service initialize.\n");
			try {
				DomainReceiver domainReceiver = new DomainReceiver(
						DrmService.this, getAgent(DrmService.this));
				// autoJoin is turned off here and in getState, two of the paths that may run
				// before any agent exists.
				domainReceiver.autoJoin = false;
				FuhuDomain domain = domainReceiver.awaitDomain();
				
				// Locking on the service makes concurrent first calls build and initialize only
				// one agent. The domain goes to the constructor instead of setDomain.
				synchronized (DrmService.this) {
					if (null == agent) {
						agent = new FuhuDrmAgent(domain);
						agent.initialize(DrmService.this);
					}
				}

				// Returns 0 on success; failures reach the caller only as a RemoteException.
				agent.getVersion();
				agent.completeSetup();

				DebugLog.appendLog("DRM service initialize OK.\n");
				return 0;
			} catch (Exception e) {
				DebugLog.appendLog("DRM service initialize exception!! "
						+ "Status Code is " + e.getMessage() + " \n");
				throw new RemoteException(e.getMessage());
			}

		}

		@Override
		public int checkLicense(String licensePath) throws RemoteException {
			try {

				DomainReceiver domainReceiver = new DomainReceiver(
						DrmService.this, getAgent(DrmService.this));

				FuhuDomain domain = domainReceiver.awaitDomain();
				agent.setDomain(domain);

				int ret = agent.checkLicense(licensePath);

				return ret;
			} catch (Exception e) {
				DebugLog.appendLog("DRM service remove rights exception!! "
						+ "Status Code is " + e.getMessage() + " \n");
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public int queryRights(String rightsPath, int boundPC)
				throws RemoteException {

			try {

				DomainReceiver domainReceiver = new DomainReceiver(
						DrmService.this, getAgent(DrmService.this));
				FuhuDomain domain = domainReceiver.awaitDomain();
				agent.setDomain(domain);

				int ret = 0;
				// Rights are installed before the query. When installing fails with anything other
				// than A010, the RemoteException thrown here is caught by the outer catch, logged
				// and rethrown.
				try {
					agent.installRightsFromFile(rightsPath);
					ret = agent.queryRights(rightsPath, boundPC);
				} catch (Exception e) {
					// an A010 error still lets the rights be queried
					if (!e.getMessage().contains("A010")) {
						throw new RemoteException(e.getMessage());
					} else {
						ret = agent.queryRights(rightsPath, boundPC);
					}
				}

				return ret;
			} catch (Exception e) {
				DebugLog.appendLog("DRM service check rights exception!! "
						+ "Status Code is " + e.getMessage() + " \n");
				throw new RemoteException(e.getMessage());
			}

		}

		@Override
		public void resetState() throws RemoteException {

			try {
				DomainReceiver domainReceiver = new DomainReceiver(
						DrmService.this, getAgent(DrmService.this));
				FuhuDomain domain = domainReceiver.awaitDomain();
				agent.setDomain(domain);
				agent.resetState();
			} catch (Exception e) {
				DebugLog.appendLog("DRM service join domain exception!! "
						+ "Status Code is " + e.getMessage() + " \n");
				throw new RemoteException(e.getMessage());
			}

		}

		@Override
		public int prepareDownload(String dcfPath) throws RemoteException {
			try {
				
				DomainReceiver domainReceiver = new DomainReceiver(
						DrmService.this, getAgent(DrmService.this));

				FuhuDomain domain = domainReceiver.awaitDomain();
				agent.setDomain(domain);
				int ret = agent.prepareDownload(dcfPath);
				return ret;
			} catch (Exception e) {
				DebugLog.appendLog("DRM service remove Dcf exception!! "
						+ "Status Code is " + e.getMessage() + " \n");
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public DrmConvertedStatus getConvertedStatus(final String dcfPath,
				final String outFilePath) throws RemoteException {

			try {
				// Like removeRights and readContent, this uses the agent as it stands without
				// fetching a domain first.
				DrmConvertedStatus status = getAgent(DrmService.this).getConvertedStatus(
						dcfPath, outFilePath);
				return status;
			} catch (Exception e) {
				DebugLog.appendLog("DRM service convert data exception!! "
						+ "Status Code is " + e.getMessage() + " \n");
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public void release() throws RemoteException {
			try {
				DomainReceiver domainReceiver = new DomainReceiver(
						DrmService.this, getAgent(DrmService.this));
				FuhuDomain domain = domainReceiver.awaitDomain();
				agent.setDomain(domain);
				agent.release();
			} catch (Exception e) {
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public void setLicenseServer(String urlName) throws RemoteException {
			try {
				DomainReceiver domainReceiver = new DomainReceiver(
						DrmService.this, getAgent(DrmService.this));
				FuhuDomain domain = domainReceiver.awaitDomain();
				agent.setDomain(domain);

				// Passes the URL name as copyFile's first argument and leaves the other two null.
				agent.copyFile(urlName, null, null);

			} catch (Exception e) {
				DebugLog.appendLog("DRM service update rights exception!! "
						+ "Status Code is " + e.getMessage() + " \n");
				throw new RemoteException(e.getMessage());
			}

		}

		@Override
		public int getState() throws RemoteException {

			try {
				DomainReceiver domainReceiver = new DomainReceiver(
						DrmService.this, getAgent(DrmService.this));
				domainReceiver.autoJoin = false;
				FuhuDomain domain = domainReceiver.awaitDomain();
				
				synchronized (DrmService.this) {
					if (null == agent) {
						agent = new FuhuDrmAgent(domain);
						agent.initialize(DrmService.this);
					}
				}
				
				// Returns 0 only if ensureCertificate(false) does not throw.
				agent.ensureCertificate(false);

				DebugLog.appendLog("DRM service downloadUserCertificate OK.\n");
				return 0;
			} catch (Exception e) {
				DebugLog.appendLog("DRM service downloadUserCertificate exception!! "
						+ "Status Code is " + e.getMessage() + " \n");
				throw new RemoteException(e.getMessage());
			}

		}

		@Override
		public int removeRights(final String licensePath)
				throws RemoteException {

			try {
				int res = getAgent(DrmService.this).removeRights(licensePath);
				return res;
			} catch (Exception e) {
				DebugLog.appendLog("DRM service close convert session exception!! "
						+ "Status Code is " + e.getMessage() + " \n");
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public int getFileStatus(String filePath, int boundPC)
				throws RemoteException {

			// Setup, registration and status check are separate try blocks, so each step logs its
			// own message and only registration can be bypassed.
			try {
				DomainReceiver domainReceiver = new DomainReceiver(
						DrmService.this, getAgent(DrmService.this));
				FuhuDomain domain = domainReceiver.awaitDomain();
				synchronized (DrmService.this) {
					if (null == agent) {
						agent = new FuhuDrmAgent(domain);
						agent.initialize(DrmService.this);
					}
				}

				agent.setDomain(domain);
			} catch (Exception e1) {
				DebugLog.appendLog("Exception throw when Agent start: "
						+ e1.getMessage());
				throw new RemoteException(e1.getMessage());
			}

			try {
				// filePath goes in the second argument, the slot where the registerFile stub
				// passes appPath.
				agent.registerFile(null, filePath);
			} catch (Exception e) {
				String inMsg = e.getMessage();
				DebugLog.appendLog("Exception throw when Agent try to get RO (installApk): "
						+ inMsg);
				// Only a message exactly equal to A010 is skipped, whereas queryRights skips any
				// message containing it; a null message is rethrown.
				if ("A010".equals(inMsg)) {
					DebugLog.appendLog("Bypass A010 in checkAPKRightsStatus");
				} else {
					throw new RemoteException(inMsg);
				}
			}

			try {
				int ret = 0;
				// Runs even after a bypassed A010 from registration.
				ret = agent.getFileStatus(filePath, boundPC);

				return ret;
			} catch (Exception e) {
				DebugLog.appendLog("Exception throw when Agent try to check RO (checkAPKRightsStatus): "
						+ e.getMessage());
				throw new RemoteException(e.getMessage());
			}
		}

		@Override
		public String readContent(final String srcFilePath, int flag)
				throws RemoteException {

			try {
				String destFilePath = getAgent(DrmService.this).readContent(srcFilePath, flag);
				return destFilePath;
			} catch (Exception e) {
				DebugLog.appendLog("DRM service open convert session exception!! "
						+ "Status Code is " + e.getMessage() + " \n");
				throw new RemoteException(e.getMessage());
			}
		}

	};

	/**
	 * Reads the field without the creation lock, so it returns null before any agent is built.
	 */
	public static FuhuDrmAgent getAgent(DrmService service) {
		return service.agent;
	}

	/**
	 * Replaces the agent outside the lock and returns the agent it was given.
	 */
	public static FuhuDrmAgent setAgent(DrmService service, FuhuDrmAgent agent) {
		service.agent = agent;
		return agent;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Every bind receives the same stub instance and therefore the same agent.
		return stub;
	}

	@Override
	public void onCreate() {
		// Prepares connectivity checking and reader setup with this service as context, then
		// points DrmAgent.appDirPath at the app's internal files directory.
		ConnectivityChecker.getInstanceWithContext(this);
		ReaderInitializer.initialize(this);
		DrmAgent.appDirPath = getFilesDir().getAbsolutePath();
	}
}

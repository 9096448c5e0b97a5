package sync;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.ralrelix.domain.ServerConfig;

import app.download.Session;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

/**
 * Runs the cloud sync of the signed-in reader in the background: the e-book position labels
 * (NormalSync), the player labels (SyncTagTask), the e-book sentence labels (SyncEbookTask) and
 * the last positions (SyncLastTask), one run after another on a single thread: each downloads
 * what the DataService holds for the reader, then uploads what changed here.
 * The DataService is at the library server's base URL; its application id and REST key are the
 * settings ntl.syncAppId and ntl.syncRestKey.
 */
public class SyncManager {
	public static SyncManager instance;
	public final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static synchronized SyncManager getInstance() {
		if (instance == null) {
			instance = new SyncManager();
		}
		return instance;
	}

	/**
	 * The DataService settings: endpoint is the base URL ending in "/", name the application id,
	 * secret the REST key.
	 */
	public static ServerConfig getServerConfig() {
		ServerConfig config = new ServerConfig();
		config.setEndpoint(LibraryNavigator.getBaseUrl() + "/");
		config.setName(System.getProperty("ntl.syncAppId", "ntl_vilib"));
		config.setSecret(System.getProperty("ntl.syncRestKey", ""));
		return config;
	}

	/**
	 * Queues one run of every sync task for the reader signed in when it starts; without a
	 * signed-in reader the run does nothing.
	 */
	public Future<?> syncAll() {
		return executor.submit(new Runnable() {
			@Override
			public void run() {
				Session session = Session.getInstance();
				String userId = session.getUserId();
				if (userId == null || userId.length() == 0) {
					return;
				}
				String token = session.getToken();
				ServerConfig config = getServerConfig();
				CloudSyncBase[] tasks = {
						new NormalSync(userId, token, config),
						new SyncTagTask(userId, token, config),
						new SyncEbookTask(userId, token, config),
						new SyncLastTask(userId, token, config)};
				for (CloudSyncBase task : tasks) {
					try {
						task.sync();
						task.uploadOnly();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/** Called after sign-in. */
	public Future<?> startSync() {
		return syncAll();
	}

	/** Called after a label is added or changed. */
	public Future<?> sync() {
		return syncAll();
	}

	/** Called after a label or position changes while playing. */
	public Future<?> requestSync() {
		return syncAll();
	}
}

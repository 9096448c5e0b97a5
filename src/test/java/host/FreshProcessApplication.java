package host;

import app.asset.store.DatabaseHolder;
import app.download.Session;
import database.DatabaseHelper;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;

/**
 * The host's part between tests: on a device every start of the app is a new process, so its
 * static database handles and session begin empty. Robolectric keeps one process for all tests
 * and gives each test new files, so this application (robolectric.properties names it) lets go
 * of what the previous test opened before the app starts.
 */
public class FreshProcessApplication extends NtlApplication {
    @Override
    public void onCreate() {
        DatabaseHelper.database = null;
        DatabaseHelper.initialized = false;
        DatabaseHolder.database = null;
        DatabaseHolder.initialized = false;
        Session.instance = null;
        super.onCreate();
    }
}

package app.io;

import android.content.Context;

import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

/**
 * The network check of the DRM side; LibraryNavigator.isNetworkAvailable does the check.
 */
public class ConnectivityChecker {

    public static ConnectivityChecker instance;

    /** The check reads the application's connectivity service, so the context is not kept. */
    public static ConnectivityChecker getInstanceWithContext(Context context) {
        return getInstance();
    }

    public static synchronized ConnectivityChecker getInstance() {
        if (instance == null) {
            instance = new ConnectivityChecker();
        }
        return instance;
    }

    public boolean isInternetReachable() {
        return LibraryNavigator.isNetworkAvailable();
    }
}

package host;

import java.io.IOException;

import portal.PortalServer;

/**
 * Starts the stub portal (stubs/portal) once per JVM on 127.0.0.1 and points the app at it:
 * LibraryNavigator reads the base URL from the ntl.baseUrl setting when it loads, so this runs
 * before the app's classes are touched (a test's @BeforeClass, or the start).
 */
public final class Portal {
    private Portal() {
    }

    public static synchronized String start() throws IOException {
        String url = System.getProperty("ntl.baseUrl");
        if (url == null) {
            url = PortalServer.start(0).baseUrl();
            System.setProperty("ntl.baseUrl", url);
        }
        return url;
    }
}

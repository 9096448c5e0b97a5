package host;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stub portal before the first test class loads, so that every test, and the start,
 * finds the app pointed at it (surefire registers this listener).
 */
public class PortalListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        Portal.start();
    }
}

package host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from HomeActivity, the launcher, against the stub portal on 127.0.0.1
 * and prints the first screen that it shows. Run it with the README's start command; it is not
 * one of the tests (its name is outside surefire's test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("stub portal: " + Portal.start());
        Intent first = AppHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        if (first == null) {
            throw new AssertionError("HomeActivity opened no screen");
        }
        Activity screen = AppHost.open(first);
        System.out.println("first screen: " + screen.getClass().getSimpleName());
        for (String text : AppHost.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
    }
}

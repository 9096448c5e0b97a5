package host;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

/**
 * The host's part of Firebase Cloud Messaging: on a device, Firebase starts from the project's
 * google-services values and talks to Google's servers, neither of which exists here. This plain
 * stand-in (robolectric.properties registers it) gives the app its FirebaseMessaging and answers
 * topic subscriptions as done, so that the code after them runs.
 */
@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    private static FirebaseMessaging instance;

    @Implementation
    protected static synchronized FirebaseMessaging getInstance() throws ReflectiveOperationException {
        if (instance == null) {
            // an object without Firebase's start-up, which needs the values and servers above
            Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            instance = (FirebaseMessaging) ((Unsafe) unsafe.get(null)).allocateInstance(FirebaseMessaging.class);
            ReflectionHelpers.callInstanceMethod(instance, "$$robo$init");
        }
        return instance;
    }

    @Implementation
    protected Task<Void> subscribeToTopic(String topic) {
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> unsubscribeFromTopic(String topic) {
        return Tasks.forResult(null);
    }
}

/*
 * Declares a single method for launching an IntentSender for a result, taking a request code, an
 * optional fill-in intent, flag mask and value, extra flags and options.
 */
package intent;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IntentLauncher {

    void startIntentSender(@NonNull IntentSender intent, int requestCode, @Nullable Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, @Nullable Bundle options) throws IntentSender.SendIntentException;
}

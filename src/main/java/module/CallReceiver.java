/*
 * Passes a non-empty "state" extra from each received broadcast to the application's registered
 * callback; an empty extra or an unset callback means nothing happens.
 */
package module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import tw.edu.galverex.viis.ntl_vilib.NtlApplication;

public class CallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getStringExtra("state");
		if (!TextUtils.isEmpty(action)) {
			if (NtlApplication.getInstance().getCallback() != null)
				NtlApplication.instance.getCallback().onCallStateChanged(action);
		}
	}
}

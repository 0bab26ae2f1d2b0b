/*
 * Starts the autoRun service, using an explicit intent with action android.intent.action.RUN,
 * whenever this receiver gets any broadcast.
 */
package android.anmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class bootReceiver extends BroadcastReceiver {
	@SuppressWarnings("static-access")
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent it = new Intent("android.intent.action.RUN");
		it.setClass(context, autoRun.class);
		context.startService(it);
	}

}

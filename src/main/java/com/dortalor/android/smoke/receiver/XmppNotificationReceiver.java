/*
 * Turns incoming broadcasts into status-bar notifications. A connection-state action is only
 * logged; any other action posts a notification built from the intent's title, message and uri
 * extras, but only while a user id is stored.
 */
package com.dortalor.android.smoke.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dortalor.android.smoke.model.ModelUser;
import com.dortalor.android.smoke.notification.Notifier;

public class XmppNotificationReceiver extends BroadcastReceiver {
	public static final String TAG = "XmppNReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received xmpp notification with action: " + intent.getAction());

		// getAction() must be non-null here, or equals throws.
		if (intent.getAction().equals("com.dortalor.android.smoke.xmpp.connection")) {
			Log.d(TAG, "Xmpp connection state, ignore");
		} else {
			String userId = ModelUser.getInstance(context).getUserId();
			// A logged-out user (no stored id) gets no notification.
			if (userId != null) {
                Notifier notifier = Notifier.getInstance(context);
                // Notifier posts every notification with id 1, so each new one replaces the one
                // shown before.
                notifier.notify(1, intent.getStringExtra("title"),
                        intent.getStringExtra("message"),
                        intent.getStringExtra("uri"));
			}
		}
	}
}

/*
 * Receiver that logs the action of each intent it gets and does nothing more; which broadcasts
 * reach it depends on how it is registered.
 */
package org.elderen.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String LOGTAG = LogUtil.makeLogTag(NotificationReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOGTAG, "action=" + intent.getAction());
    }
}

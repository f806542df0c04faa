/*
 * Receiver bound to one EldeRenService that maps each broadcast it gets onto connect or
 * disconnect, judged by re-querying the network with xUtil.isNetworkConnected rather than by
 * reading the intent.
 */
package org.elderen.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortalor.android.smoke.service.EldeRenService;
import com.dortalor.android.smoke.util.xUtil;

/**
 * Connects the service when the network comes up and disconnects it when the network goes down.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private static final String LOGTAG = LogUtil.makeLogTag(ConnectivityReceiver.class);

    private final EldeRenService eldeRenService;

    public ConnectivityReceiver(EldeRenService eldeRenService) {
        this.eldeRenService = eldeRenService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        xUtil.log(LOGTAG, "ConnectivityReceiver.onReceive()...");
        // Because the state is queried afresh, a late or repeated broadcast acts on the network as
        // it is now, and repeated up-broadcasts call connect again.
        if (xUtil.isNetworkConnected(context)) {
            eldeRenService.connect();
        } else {
            eldeRenService.disconnect();
        }
    }
}

/*
 * Telephony listener bound to one EldeRenService that asks it to connect each time the data
 * connection reports connected; unlike ConnectivityReceiver it has no path that disconnects.
 */
package org.elderen.client;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dortalor.android.smoke.service.EldeRenService;
import com.dortalor.android.smoke.util.xUtil;

/**
 * Connects the service when the data connection becomes connected.
 */
public class PhoneStateChangeListener extends PhoneStateListener {

    private static final String LOGTAG = LogUtil.makeLogTag(PhoneStateChangeListener.class);

    private final EldeRenService eldeRenService;

    public PhoneStateChangeListener(EldeRenService eldeRenService) {
        this.eldeRenService = eldeRenService;
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
        super.onDataConnectionStateChanged(state);
        xUtil.log(LOGTAG, "onDataConnectionStateChanged() state=" + state);
        // Every other state, disconnected or suspended included, is only logged, so losing data
        // here does not tear the push connection down.
        if (state == TelephonyManager.DATA_CONNECTED) {
            eldeRenService.connect();
        }
    }
}

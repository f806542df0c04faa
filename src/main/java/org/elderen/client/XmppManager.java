/*
 * Owns the service's Smack XMPPConnection to the push server: connect logs in with the device id
 * and the API key, a message listener turns each incoming message into an ACTION_NOTIFICATION
 * broadcast, and each successful login or disconnect sends ACTION_CONNECTION. Host and port come
 * from shared preferences first and fall back to constants picked by the build flags. connect and
 * disconnect are synchronized on the manager so they do not interleave, while sanityCheck pings
 * over the current connection and reconnects when no reply comes.
 */
package org.elderen.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dortalor.android.smoke.Constant;
import com.dortalor.android.smoke.service.EldeRenService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Keeps the service's connection to the push server and broadcasts each pushed message to the app.
 */
public class XmppManager {

    public static final String ACTION_NOTIFICATION = "com.dortalor.android.smoke.xmpp.notification";
    public static final String ACTION_CONNECTION = "com.dortalor.android.smoke.xmpp.connection";

    private static final String LOGTAG = LogUtil.makeLogTag(XmppManager.class);

    private static XmppManager instance = null;

    private final EldeRenService eldeRenService;
    /**
     * Assigned only after connect and login both succeed and cleared by closeConnection, so a
     * non-null value had logged in when it was stored.
     */
    private XMPPConnection connection;

    /**
     * One manager per service: a new service gets a new manager.
     */
    public static synchronized XmppManager getInstance(EldeRenService eldeRenService) {
        // Compared by identity, so a recreated service gets a fresh manager with no connection
        // rather than one bound to the earlier service.
        if (instance == null || instance.eldeRenService != eldeRenService) {
            instance = new XmppManager(eldeRenService);
        }
        return instance;
    }

    private XmppManager(EldeRenService eldeRenService) {
        this.eldeRenService = eldeRenService;
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    /**
     * Connects and logs in with the device id, unless already logged in. A failure is logged and
     * leaves no connection.
     */
    public synchronized void connect() {
        // Already logged in, so repeated connect calls from network callbacks cost nothing.
        if (connection != null && connection.isAuthenticated()) {
            return;
        }
        // A connection that exists but has not logged in is closed first, so no half-open attempt
        // lingers beside the new one.
        closeConnection();
        SharedPreferences prefs = eldeRenService.getSharedPreferences();
        // Stored preferences win; otherwise the nested ternary picks the local host when
        // LOCAL_SERVER is set, else the dev host when DEBUG is set, else the release host, and the
        // port follows the same choice.
        String host = prefs.getString("XMPP_HOST", Constant.LOCAL_SERVER ? Constant.XMPP.HOST_LOCAL
                : Constant.DEBUG ? Constant.XMPP.HOST_DEV : Constant.XMPP.HOST);
        String port = prefs.getString("XMPP_PORT", Constant.LOCAL_SERVER ? Constant.XMPP.PORT_LOCAL
                : Constant.DEBUG ? Constant.XMPP.PORT_DEV : Constant.XMPP.PORT);

        ConnectionConfiguration config = new ConnectionConfiguration(host, Integer.parseInt(port));
        // Plain-text, non-SASL login with no roster fetch and no automatic Smack reconnects;
        // reconnecting is left to the callers of connect and to sanityCheck.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setSASLAuthenticationEnabled(false);
        config.setRosterLoadedAtLogin(false);
        config.setReconnectionAllowed(false);
        XMPPConnection newConnection = new XMPPConnection(config);
        try {
            newConnection.connect();
            // Added before login so that a message arriving right after authentication already has
            // a listener.
            newConnection.addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    // The PacketTypeFilter passed below admits only Message packets, so this cast
                    // holds.
                    Message message = (Message) packet;
                    Intent intent = new Intent(ACTION_NOTIFICATION);
                    intent.putExtra("title", message.getSubject());
                    intent.putExtra("message", message.getBody());
                    intent.putExtra("uri", (String) message.getProperty("uri"));
                    eldeRenService.sendBroadcast(intent);
                }
            }, new PacketTypeFilter(Message.class));
            newConnection.login(eldeRenService.getDeviceId_2(), Constant.XMPP.API_KEY);
            // Published only now; until this point getConnection returns null, since
            // closeConnection cleared the field above.
            connection = newConnection;
            Log.i(LOGTAG, "logged in to " + host + ":" + port);
            eldeRenService.sendBroadcast(new Intent(ACTION_CONNECTION));
        } catch (Exception e) {
            Log.e(LOGTAG, "connect to " + host + ":" + port + " failed", e);
            // The failed attempt was never stored in connection, so it is closed here or nothing
            // would close it.
            newConnection.disconnect();
        }
    }

    /**
     * ACTION_CONNECTION is sent even when there was no connection, so listeners re-check the state
     * after every disconnect.
     */
    public synchronized void disconnect() {
        closeConnection();
        eldeRenService.sendBroadcast(new Intent(ACTION_CONNECTION));
    }

    /**
     * Pings the server; without a reply within Smack's reply timeout, connects anew.
     */
    public void sanityCheck() {
        // Read once into a local, so a disconnect that nulls the field while the ping is in
        // progress does not affect this check.
        XMPPConnection current = connection;
        if (current == null) {
            return;
        }
        SanityCheckIQ ping = new SanityCheckIQ();
        // The collector, filtered on the ping's packet id, exists before the ping is sent so a
        // fast reply is not missed; cancel below releases it whether or not a reply came.
        PacketCollector collector = current.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        current.sendPacket(ping);
        Packet reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (reply == null) {
            Log.w(LOGTAG, "no reply to the sanity check, connecting again");
            // disconnect closes and broadcasts; connect then logs in anew because the field is now
            // null.
            disconnect();
            connect();
        }
    }

    private void closeConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}

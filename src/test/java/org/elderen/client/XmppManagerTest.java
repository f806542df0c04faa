/*
 * Integration tests that run EldeRenService and its XmppManager against a local PushServer under
 * Robolectric. Each test resets the singletons, sets a telephony device id and registers a
 * receiver that records every ACTION_NOTIFICATION and ACTION_CONNECTION it hears; start then
 * points the preferences at a new server, creates and starts the service and drains its executor.
 * Because XMPP traffic runs on other threads, checks poll with await, idling the main looper so
 * queued broadcasts are delivered. tearDown destroys the service, waits for its executor and
 * closes the server.
 */
package org.elderen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dortalor.android.smoke.Constant;
import com.dortalor.android.smoke.Singletons;
import com.dortalor.android.smoke.model.ModelUser;
import com.dortalor.android.smoke.notification.Notifier;
import com.dortalor.android.smoke.service.EldeRenService;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import pushserver.PushServer;

/**
 * The service and its XmppManager against the push server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {

    private static final String DEVICE_ID = "356938035643809";

    private Application app;
    private PushServer server;
    private ServiceController<EldeRenService> controller;
    /**
     * Actions in arrival order with duplicates kept, so counts can be checked with
     * Collections.frequency; copy-on-write lets it be read while the receiver appends.
     */
    private final List<String> delivered = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        // Registered after the manifest's receiver, so it hears each broadcast after that one.
        IntentFilter filter = new IntentFilter(XmppManager.ACTION_NOTIFICATION);
        filter.addAction(XmppManager.ACTION_CONNECTION);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                delivered.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed and its executor given up to 5 seconds before the server
        // closes, so queued work does not run against a closed server.
        controller.destroy();
        controller.get().getExecutorService().awaitTermination(5, TimeUnit.SECONDS);
        server.close();
    }

    private void serve(String serverKey) throws Exception {
        server = new PushServer(serverKey);
        // commit writes synchronously, so the service created next reads this host and port.
        app.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).edit()
                .putString("XMPP_HOST", "127.0.0.1")
                .putString("XMPP_PORT", String.valueOf(server.getPort()))
                .commit();
    }

    private EldeRenService start(String serverKey) throws Exception {
        serve(serverKey);
        // No flags and start id 1; the sanity check test sends a second start command later to set
        // off a ping.
        controller = Robolectric.buildService(EldeRenService.class).create().startCommand(0, 1);
        drain();
        return controller.get();
    }

    // Waits for the tasks that the service has queued so far.
    private void drain() throws Exception {
        // Only the empty task's future is awaited, so an earlier task that threw does not make
        // this throw.
        controller.get().getExecutorService().submit(() -> { }).get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 seconds; the last assert turns a timeout into a plain
        // test failure.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void awaitDelivered(String action, int count) throws InterruptedException {
        await(() -> Collections.frequency(delivered, action) >= count);
    }

    @Test
    public void startLogsInAsTheDevice() throws Exception {
        XMPPConnection connection = start(Constant.XMPP.API_KEY).getXmppManager().getConnection();
        assertTrue(connection.isAuthenticated());
        assertEquals(DEVICE_ID, StringUtils.parseName(connection.getUser()));
    }

    @Test
    public void pushBecomesANotificationWhileAUserIsStored() throws Exception {
        ModelUser.getInstance(app).setUserId("user-1");
        start(Constant.XMPP.API_KEY);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // Waiting for the login broadcast first means the zero count below is checked after the
        // connection is up.
        awaitDelivered(XmppManager.ACTION_CONNECTION, 1);
        assertEquals(0, notifications.size());

        String uri = "http://localhost:8080/mobile/item.shtml?id=7&tab=2";
        // Angle brackets in the body have to arrive unchanged in the notification's extras after
        // passing through XML.
        assertTrue(server.push(DEVICE_ID, "Smoke alarm", "Kitchen <2F>", uri));
        await(() -> notifications.size() == 1);
        Intent[] tap = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntents();
        Intent intent = tap[tap.length - 1];
        assertEquals("Smoke alarm", intent.getStringExtra(Notifier.NOTIFICATION_TITLE));
        assertEquals("Kitchen <2F>", intent.getStringExtra(Notifier.NOTIFICATION_MESSAGE));
        assertEquals(uri, intent.getStringExtra(Notifier.NOTIFICATION_EXTRA));

        // With the user cleared and earlier notifications cancelled, the next push still reaches
        // the receivers as a second ACTION_NOTIFICATION but produces no notification.
        ModelUser.getInstance(app).clearProfile();
        manager.cancelAll();
        assertTrue(server.push(DEVICE_ID, "Smoke alarm", "Hall", uri));
        awaitDelivered(XmppManager.ACTION_NOTIFICATION, 2);
        assertEquals(0, notifications.size());
    }

    @Test
    public void wrongKeyIsRefusedAndTheServiceStaysUp() throws Exception {
        // A key the server does not accept makes the login fail; connect catches it, leaves no
        // connection, and the service does not stop itself.
        EldeRenService service = start("another key");
        assertNull(service.getXmppManager().getConnection());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopBeforeTheQueuedStartLeavesNothingRegistered() throws Exception {
        serve(Constant.XMPP.API_KEY);
        controller = Robolectric.buildService(EldeRenService.class);
        CountDownLatch held = new CountDownLatch(1);
        // A blocking task holds the executor, so the start work queued by create can only run
        // after destroy; the latch timeout bounds the block.
        controller.get().getExecutorService().submit(() -> held.await(5, TimeUnit.SECONDS));
        controller.create().destroy();
        held.countDown();
        // Once released, the queued work has to find the service destroyed: the executor
        // terminates, no connectivity receiver is left and no connection exists.
        assertTrue(controller.get().getExecutorService().awaitTermination(5, TimeUnit.SECONDS));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertNull(controller.get().getXmppManager().getConnection());
    }

    @Test
    public void sanityCheckPingsAndKeepsAnAnsweredConnection() throws Exception {
        EldeRenService service = start(Constant.XMPP.API_KEY);
        XMPPConnection connection = service.getXmppManager().getConnection();
        // After the first start command, the server has answered no ping yet.
        assertFalse(server.answeredIqs.contains("urn:xmpp:ping"));

        // The second start command leads to sanityCheck; an answered ping keeps the very same
        // connection object.
        controller.startCommand(0, 2);
        drain();
        assertTrue(server.answeredIqs.contains("urn:xmpp:ping"));
        assertSame(connection, service.getXmppManager().getConnection());
        assertTrue(connection.isAuthenticated());
    }

    @Test
    public void networkDownDisconnectsAndUpConnectsAgain() throws Exception {
        EldeRenService service = start(Constant.XMPP.API_KEY);
        XMPPConnection first = service.getXmppManager().getConnection();

        // A null active network counts as down: the receiver disconnects, the manager's field is
        // cleared and the old connection is closed.
        connectivityChange(null);
        assertNull(service.getXmppManager().getConnection());
        assertFalse(first.isConnected());

        // Connected wifi queues a connect, which the drain completes, giving a new connection that
        // has logged in.
        connectivityChange(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(service.getXmppManager().getConnection().isAuthenticated());

        // Down again; the data connection coming up connects too.
        connectivityChange(null);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow hands back the listener the service registered; calling it directly shows
        // that PhoneStateChangeListener connects even while connectivity still reads as down.
        shadowOf(telephony).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        drain();
        assertTrue(service.getXmppManager().getConnection().isAuthenticated());
    }

    /**
     * Sets the active network, broadcasts the change, idles the main looper to deliver it, then
     * drains so that any connect or disconnect the receiver queued has finished.
     */
    private void connectivityChange(NetworkInfo active) throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        drain();
    }
}

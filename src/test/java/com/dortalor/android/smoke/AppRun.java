/*
 * Manual end-to-end run under Robolectric: it starts a local PushServer, points the app's XMPP
 * preferences at it, gives the emulated telephony a device id, launches MainActivity from the
 * launcher intent, logs a user in through the bridge, builds the service that login asked for and
 * waits for its queued work. It then pushes one message, waits for a notification and prints what
 * it sees, and finally logs out and destroys the service. Results go to standard output; there are
 * no assertions.
 */
package com.dortalor.android.smoke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.dortalor.android.smoke.service.EldeRenService;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import pushserver.PushServer;

/**
 * Starts the app in its host, Robolectric, as a phone's launcher would, with the push server
 * stand-in from stubs/ on 127.0.0.1: mvn -B test -Dtest=AppRun (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the server even when a step throws.
        try (PushServer server = new PushServer(Constant.XMPP.API_KEY)) {
            // These are the keys XmppManager.connect reads, written before the service exists;
            // commit writes synchronously, so the values are in place when it connects.
            app.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).edit()
                    .putString("XMPP_HOST", "127.0.0.1")
                    .putString("XMPP_PORT", String.valueOf(server.getPort()))
                    .commit();
            String deviceId = "000000000000001";
            // XmppManagerTest expects the login name to equal the device id, and the push below is
            // addressed to that same id.
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);

            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup runs create, start and resume, so onCreate has added the bridge and issued the
            // first load by the time the WebView is read.
            WebView webView = Robolectric.buildActivity(MainActivity.class, launcher).setup().get().mWebView;
            System.out.println("MainActivity loads " + shadowOf(webView).getLastLoadedUrl());

            // The page logs in through the bridge; the host then starts the service it asked for.
            ProxyBridge bridge = (ProxyBridge) shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
            bridge.onUserLogin("user-1");
            // Robolectric records a started service without running it, so the intent recorded by
            // onUserLogin is turned into a real service here and created.
            ServiceController<EldeRenService> service =
                    Robolectric.buildService(EldeRenService.class, shadowOf(app).getNextStartedService()).create();
            // Waits on an empty task, as drain does in XmppManagerTest, so the connect queued
            // earlier has run before the connection is read.
            service.get().getExecutorService().submit(() -> { }).get();
            XMPPConnection connection = service.get().getXmppManager().getConnection();
            System.out.println("push connection: " + (connection == null ? "none" : "logged in as " + connection.getUser()));

            server.push(deviceId, "Hello", "A message from the push server", "http://localhost:8080/mobile/news.shtml");
            ShadowNotificationManager notifications =
                    shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
            // Polls up to 100 rounds of 50 ms, about 5 seconds, idling the main looper each round
            // so broadcasts queued there are delivered.
            for (int i = 0; i < 100 && notifications.size() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (Notification notification : notifications.getAllNotifications()) {
                System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
            }
            // Logout asks for a stop, which Robolectric only records, so destroy runs the
            // service's actual teardown.
            bridge.onUserLogout("user-1");
            service.destroy();
        }
    }
}

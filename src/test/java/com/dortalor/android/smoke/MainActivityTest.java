/*
 * Robolectric tests for MainActivity and the ProxyBridge it exposes: each test resets the process
 * singletons, launches the activity through the launcher intent, fetches the bridge from the
 * WebView shadow and then drives it as the page would. The date and time tests check each picker's
 * starting value, that only one picker is open at a time, and the javascript: URL that hands the
 * picked value to the page's android object. Login, logout, finishing and notification taps are
 * checked through the shadows' records of started and stopped services, the finishing flag and the
 * last loaded URL.
 */
package com.dortalor.android.smoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.dortalor.android.smoke.model.ModelUser;
import com.dortalor.android.smoke.notification.Notifier;
import com.dortalor.android.smoke.service.EldeRenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowWebView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private ActivityController<MainActivity> controller;
    private ShadowWebView webView;
    private ProxyBridge bridge;

    @Before
    public void setUp() throws Exception {
        // Reset before the Application is fetched, so singletons built around an earlier test's
        // Application are not reused.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        webView = shadowOf(controller.get().mWebView);
        bridge = (ProxyBridge) webView.getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    /**
     * Runs the tasks queued on the main looper, so anything the bridge posted there has happened
     * before the assertions read it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsTheWebAppWithTheBridge() {
        assertEquals(Constant.DEBUG_WEB_ROOT_URL, webView.getLastLoadedUrl());
        assertTrue(controller.get().mWebView.getSettings().getJavaScriptEnabled());
        assertTrue(bridge != null);
    }

    @Test
    public void dateFieldOpensOnePickerAtTheDateAndSendsThePickedDate() {
        DateFormat format = DateFormat.getDateInstance();
        // The value is formatted with the default DateFormat, the same form the picked date is
        // expected in below.
        bridge.onInputDate("start", format.format(new GregorianCalendar(2020, Calendar.MARCH, 5).getTime()));
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        ShadowDatePickerDialog shadow = shadowOf(dialog);
        assertEquals(2020, shadow.getYear());
        assertEquals(Calendar.MARCH, shadow.getMonthOfYear());
        assertEquals(5, shadow.getDayOfMonth());

        // A second field while the first picker is open must not stack another dialog, so the
        // shown count stays at one.
        bridge.onInputDate("other", "");
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        dialog.updateDate(2021, Calendar.JULY, 9);
        // After updateDate, the positive button fires the date callback, and the bridge answers
        // with a javascript: URL that names the field and holds the new date formatted the same
        // way.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String value = format.format(new GregorianCalendar(2021, Calendar.JULY, 9).getTime());
        assertEquals("javascript:android.onDateSet('start', '" + value + "')", webView.getLastLoadedUrl());

        // Once the picker is gone, the next call opens a new one.
        bridge.onInputDate("other", "");
        idle();
        // getShownDialogs keeps every dialog shown during the test, so two means the dismissed
        // first picker plus the new one.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void dateTextThatDoesNotParseOpensAtToday() {
        // Unparsable text falls back to the current day, checked field by field against a Calendar
        // taken right after.
        bridge.onInputDate("start", "not a date");
        idle();
        ShadowDatePickerDialog shadow = shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog());
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR), shadow.getYear());
        assertEquals(today.get(Calendar.MONTH), shadow.getMonthOfYear());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), shadow.getDayOfMonth());
    }

    @Test
    public void timeFieldOpensA24HourPickerAtTheTimeAndSendsThePickedTime() {
        DateFormat format = DateFormat.getTimeInstance();
        // Only the hour and minute of this value reach the picker, so it is built on the epoch
        // day.
        bridge.onInputTime("at", format.format(new GregorianCalendar(1970, Calendar.JANUARY, 1, 14, 35).getTime()));
        idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        ShadowTimePickerDialog shadow = shadowOf(dialog);
        assertEquals(14, shadow.getHourOfDay());
        assertEquals(35, shadow.getMinute());
        assertTrue(shadow.getIs24HourView());

        bridge.onInputTime("other", "");
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // updateTime(8, 5) followed by the positive button yields the time callback, expected in
        // the same time format on the epoch day.
        dialog.updateTime(8, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String value = format.format(new GregorianCalendar(1970, Calendar.JANUARY, 1, 8, 5).getTime());
        assertEquals("javascript:android.onTimeSet('at', '" + value + "')", webView.getLastLoadedUrl());
    }

    @Test
    public void loginStoresTheUserAndStartsTheService() {
        // Login stores the id through ModelUser and requests EldeRenService; Robolectric records
        // the start intent without running the service.
        bridge.onUserLogin("user-1");
        assertEquals("user-1", ModelUser.getInstance(app).getUserId());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EldeRenService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void logoutStopsTheServiceAndKeepsTheUser() {
        bridge.onUserLogin("user-1");
        // Logout stops the service but leaves the stored id, so the user is still there
        // afterwards.
        bridge.onUserLogout("user-1");
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(EldeRenService.class.getName(), stopped.getComponent().getClassName());
        assertEquals("user-1", ModelUser.getInstance(app).getUserId());
    }

    @Test
    public void finishAppFinishesTheActivity() {
        bridge.finishApp();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void tappedNotificationLoadsItsUri() {
        String uri = "http://localhost:8080/mobile/news.shtml";
        // Notifier's content PendingIntent is read back through the shadow, and the last of its
        // saved intents is the one a tap would deliver.
        Notifier.getInstance(app).notify(1, "News", "Read it", uri);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent[] tapped = shadowOf(notification.contentIntent).getSavedIntents();

        // newIntent goes through onNewIntent on the running activity, so the uri has to replace
        // the root URL that onCreate loaded.
        controller.newIntent(tapped[tapped.length - 1]);
        assertEquals(uri, webView.getLastLoadedUrl());
    }
}

/*
 * Robolectric tests for the static helpers in xUtil, grouped by area: hashing, file copy and
 * extensions, date parsing and formatting, the relative text of getGracefulDateStr, lenient
 * integer parsing and mobile number checks, network and foreground state read from system-service
 * shadows, and application meta-data. Each test sets its inputs in the shadows or a temporary
 * folder first, so results depend on the machine only through the current date and the default
 * locale.
 */
package com.dortalor.android.smoke.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class xUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void hashes() {
        // A null input to MD5 gives null rather than an exception.
        assertEquals("5d41402abc4b2a76b9719d911017c592", xUtil.MD5("hello"));
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", xUtil.SHA256("hello"));
        assertNull(xUtil.MD5(null));
    }

    @Test
    public void files() throws Exception {
        // The upper-case extension in the name checks that getFileExtension lower-cases its
        // result.
        File source = folder.newFile("report.PDF");
        byte[] bytes = new byte[3000];
        // 3000 bytes from a fixed seed are the same on every run, so the copy can be compared byte
        // for byte.
        new java.util.Random(7).nextBytes(bytes);
        Files.write(source.toPath(), bytes);
        File copy = new File(folder.getRoot(), "copy.pdf");

        // downloadFile takes a file: URI as its source and returns 1 on success and 0 when the
        // source does not exist.
        assertEquals(1, xUtil.downloadFile(source.toURI().toString(), copy.getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertEquals(0, xUtil.downloadFile(new File(folder.getRoot(), "missing").toURI().toString(), copy.getPath()));

        assertEquals("pdf", xUtil.getFileExtension(source.getPath()));
        // A name whose only dot comes first, and one ending in a dot, both give an empty
        // extension.
        assertEquals("", xUtil.getFileExtension(".bashrc"));
        assertEquals("", xUtil.getFileExtension("file."));

        xUtil.deleteFile(copy.getPath());
        assertFalse(copy.exists());
    }

    @Test
    public void dates() {
        // Parsing with the given pattern gives local time, so the expected GregorianCalendar uses
        // the default time zone too.
        Date date = xUtil.getDateFromString("2001-02-03 04:05:06", "yyyy-MM-dd HH:mm:ss");
        assertEquals(new GregorianCalendar(2001, Calendar.FEBRUARY, 3, 4, 5, 6).getTime(), date);
        // Text that does not match the pattern gives null instead of an exception.
        assertNull(xUtil.getDateFromString("03/02/2001", "yyyy-MM-dd"));
        // The one-argument form gives a date-only string, while the two-argument form applies the
        // given pattern.
        assertEquals("2001-02-03", xUtil.formatDateToString(date));
        assertEquals("04:05", xUtil.formatDateToString(date, "HH:mm"));
        assertNull(xUtil.formatDateToString(null));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), xUtil.getCurrentDate());
        assertTrue(xUtil.getCurrentDateTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void gracefulDates() {
        Calendar today = Calendar.getInstance();
        String day = xUtil.formatDateToString(today.getTime());
        // A time on today's date drops the date and any leading zeros, so 09:05 comes back as 9:5.
        assertEquals("9:5", xUtil.getGracefulDateStr(day + " 09:05:00"));
        String weekday = today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        // A bare date on today gives the short weekday name in the default locale.
        assertEquals(weekday, xUtil.getGracefulDateStr(day));

        // Eight days away, in this year: another week.
        Calendar other = Calendar.getInstance();
        // On day of year 100 this moves to day 92; on day 5 it moves to day 13.
        other.add(Calendar.DAY_OF_YEAR, other.get(Calendar.DAY_OF_YEAR) > 8 ? -8 : 8);
        // Calendar months start at zero, hence the +1, giving month and day with no year.
        assertEquals((other.get(Calendar.MONTH) + 1) + "月" + other.get(Calendar.DAY_OF_MONTH) + "日",
                xUtil.getGracefulDateStr(xUtil.formatDateToString(other.getTime())));

        // A date in another year includes the year, again without zero padding.
        assertEquals("2001年2月3日", xUtil.getGracefulDateStr("2001-02-03 04:05:06"));
        // Text that is not a date comes back unchanged.
        assertEquals("yesterday", xUtil.getGracefulDateStr("yesterday"));
    }

    @Test
    public void text() {
        // str2int reads an optional sign, then leading digits, and stops at the first non-digit:
        // 12ab gives 12 and 1-2 gives 1, while a lone sign or null gives 0.
        assertEquals(12, xUtil.str2int("12ab"));
        assertEquals(-7, xUtil.str2int("-7"));
        assertEquals(5, xUtil.str2int("+5"));
        assertEquals(1, xUtil.str2int("1-2"));
        assertEquals(0, xUtil.str2int("-"));
        assertEquals(0, xUtil.str2int(null));
        // null becomes an empty string.
        assertEquals("", xUtil.getFriendlyString(null));
        // Eleven digits starting with 1 pass; a leading 2, ten digits or null fail.
        assertTrue(xUtil.isMobileNOValid("13800138000"));
        assertFalse(xUtil.isMobileNOValid("23800138000"));
        assertFalse(xUtil.isMobileNOValid("1380013800"));
        assertFalse(xUtil.isMobileNOValid(null));
    }

    @Test
    public void deviceState() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The same connected wifi info is set as the active network and as the TYPE_WIFI entry, so
        // both helpers see it whichever one they read.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        assertTrue(xUtil.isNetworkConnected(app));
        assertTrue(xUtil.isWifiConnected(app));

        // No active network plus a disconnected wifi entry makes both helpers false, and a null
        // Context also gives false instead of throwing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(xUtil.isNetworkConnected(app));
        assertFalse(xUtil.isWifiConnected(app));
        assertFalse(xUtil.isNetworkConnected(null));
        assertFalse(xUtil.isWifiConnected(null));

        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // Foreground importance for the app's own process makes isBackground false, visible
        // importance makes it true, and a list without the app's process gives false.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
        assertFalse(xUtil.isBackground(app));
        // The shadow keeps this RunningAppProcessInfo object, so changing its fields changes what
        // isBackground sees without setting the processes again.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        assertTrue(xUtil.isBackground(app));
        process.processName = "another.app";
        assertFalse(xUtil.isBackground(app));
    }

    @Test
    public void applicationMetaData() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("CHANNEL", "web");
        metaData.putInt("LEVEL", 7);
        // Meta-data is written into the package info that Robolectric serves, where the meta-data
        // helpers read it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        assertEquals("web", xUtil.getApplicationMetaStringData(app, "CHANNEL"));
        assertNull(xUtil.getApplicationMetaStringData(app, "MISSING"));
        // Missing keys give null for strings and -1 for ints.
        assertEquals(7, xUtil.getApplicationMetaIntData(app, "LEVEL"));
        assertEquals(-1, xUtil.getApplicationMetaIntData(app, "MISSING"));
    }
}

/*
 * Static helpers for an Android app: hex digests of UTF-8 text, copying a URL to a local file,
 * connectivity and foreground checks, date parsing and relative display, small string and file
 * helpers, and reading manifest meta-data. The methods share no state, and each call builds its
 * own formatter or system-service handle. Most catch their exceptions and return a fallback value
 * (null, 0, false, -1 or the input string) rather than throwing. Both log overloads discard their
 * arguments, so the log calls elsewhere in the class have no visible effect.
 */
package com.dortalor.android.smoke.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class xUtil {

	// Logging is disabled; messages are discarded.
	public static void log(String msg) {
	}

	public static void log(String tag, String msg) {
	}

	/**
	 * Generate MD5 hashcode
	 * 
	 * @param source
	 * @return
	 */
	public static String MD5(String source) {
		// Stays null if the digest or encoding lookup fails, or if a null source throws inside the
		// try.
		String rslt = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] b = md.digest(source.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < b.length; i++) {
				// Masking gives 0..255, and OR 0x100 forces three hex digits; keeping characters
				// 1..2 preserves a leading zero, so 0x0A gives "10a" and then "0a". The result is
				// 32 lowercase hex characters.
				sb.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(
						1, 3));
			}
			rslt = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rslt;
	}

	/**
	 * Generate SHA256 hashcode
	 * 
	 * @param source
	 * @return
	 */
	public static String SHA256(String source) {
		String rslt = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] b = md.digest(source.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < b.length; i++) {
				// Same two-digit encoding as MD5, giving 64 hex characters for the 32-byte digest.
				sb.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(
						1, 3));
			}
			rslt = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rslt;
	}

	/**
	 * Download file from remote path
	 * 
	 * @param remotePath
	 * @param localPath
	 * @return
	 */
	public static int downloadFile(String remotePath, String localPath) {
		// Becomes 1 only after the whole copy finishes and both streams close; any failure returns
		// 0, and a partly written file may remain at localPath.
		int rslt = 0;
		log("downloading:" + remotePath + " to:" + localPath);
		try {
			URL url = new URL(remotePath);
			// Both streams are closed when the block ends, also on an exception.
			try (InputStream input = new BufferedInputStream(url.openStream());
					OutputStream output = new FileOutputStream(localPath)) {

				byte data[] = new byte[1024];
				int count, total = 0;
				// read returns how many bytes it actually filled, so only that many are written;
				// -1 marks end of stream.
				while ((count = input.read(data)) != -1) {
					total += count;
					output.write(data, 0, count);
				}
				log(total + "bytes downloaded");

				output.flush();
			}
			rslt = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rslt;
	}

	/**
	 * 判断网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
		boolean rslt = false;
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				// Reports the active network only; with no active network the result stays false.
				rslt = mNetworkInfo.isAvailable();
			}
		}
		return rslt;
	}

	/**
	 * 判断WIFI网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiConnected(Context context) {
		boolean rslt = false;
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mNetworkInfo != null) {
				rslt = mNetworkInfo.isConnected();
			}
		}

		return rslt;
	}

	/**
	 * 获取当前时间字符串
	 * 
	 * @return
	 */
	public static String getCurrentDateTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		return formatDateToString(calendar.getTime(),
				"yyyy-MM-dd HH:mm:ss");
	}

	public static String getCurrentDate() {
		Calendar calendar = Calendar.getInstance();
		return formatDateToString(calendar.getTime(),
				"yyyy-MM-dd");
	}

	/**
	 * Tries the date-time pattern first, then the date-only pattern; if neither parses, the input
	 * string is returned unchanged.
	 */
	public static String getGracefulDateStr(String dateStr) {
		Date date = null;
		try {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			date = fmt.parse(dateStr);
		} catch (Exception e) {
		}

		// Order matters: the date-only parser would also accept a leading prefix of a full
		// date-time string and drop its time, so it runs only as a fallback.
		if (date == null) {
			try {
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
				date = fmt.parse(dateStr);
			} catch (Exception e1) {
			}
		}

		String rslt = dateStr;
		if (date != null) {
			rslt = getGracefulDateStr(date);
		}
		return rslt;
	}

	/**
	 * 获取友好型日期格式
	 * 
	 * @param date
	 * @return
	 */
	public static String getGracefulDateStr(Date date) {
		// build a new string
		String friendly = ""; // get current date time with Calendar()
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		Locale chs = Locale.getDefault();

		// inital cal from date
		cal.setTime(date);

		if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			// if the day is equal, then only display the time
			if (now.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR) == 0) {
				// Minutes are not zero-padded, so 9 h 5 min gives "9:5". Exactly midnight gives
				// "0:0" and is shown as the short weekday name.
				friendly = cal.get(Calendar.HOUR_OF_DAY) + ":"
						+ cal.get(Calendar.MINUTE);
				if (friendly.equals("0:0")) {
					friendly = cal.getDisplayName(Calendar.DAY_OF_WEEK,
							Calendar.SHORT, chs);
				}

			} else {
				// Only the week number is compared, within the same year, so a later day of this
				// week also gets a weekday name.
				if (cal.get(Calendar.WEEK_OF_YEAR) == now
						.get(Calendar.WEEK_OF_YEAR)) {
					friendly = cal.getDisplayName(Calendar.DAY_OF_WEEK,
							Calendar.SHORT, chs);
				} else {
					// MONTH is zero-based, hence the +1; month index 2 shows as "3月".
					friendly = cal.get(Calendar.MONTH) + 1 + "月"
							+ cal.get(Calendar.DAY_OF_MONTH) + "日";
				}
			}
		}
		// Still empty only when the year differs, so the full year, month and day are shown.
		if (TextUtils.isEmpty(friendly)) {
			friendly = cal.get(Calendar.YEAR) + "年" + (cal.get(Calendar.MONTH) + 1)
					+ "月" + cal.get(Calendar.DAY_OF_MONTH) + "日";
		}
		return friendly;
	}

	/**
	 * Maps null to an empty string and returns any other value as is.
	 */
	public static String getFriendlyString(String s) {
		String rslt = "";
		if (s != null) {
			rslt = s;
		}
		return rslt;
	}

	/**
	 * 从字符串获取日期
	 * 
	 * @param date
	 * @param format
	 * @return
	 */
	public static Date getDateFromString(String date, String format) {
		Date rslt = null;
		try {
			DateFormat df = new java.text.SimpleDateFormat(format);
			// Returns null when the pattern is invalid or the text does not parse.
			rslt = df.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rslt;
	}

	/**
	 * 使用“yyyy-MM-dd”格式化日期
	 * 
	 * @param date
	 * @return
	 */
	public static String formatDateToString(Date date) {
		String rslt;
		if (date == null) {
			rslt = null;
		} else {
			DateFormat df;
			df = new java.text.SimpleDateFormat("yyyy-MM-dd");
			rslt = df.format(date);
		}
		return rslt;
	}

	/**
	 * 使用指定格式化日期
	 * 
	 * @param date
	 * @return
	 */
	public static String formatDateToString(Date date, String format) {
		String rslt;
		if (date == null) {
			rslt = null;
		} else {
			DateFormat df;
			df = new java.text.SimpleDateFormat(format);
			rslt = df.format(date);
		}
		return rslt;
	}

	/**
	 * Get the extension of a file.
	 */
	public static String getFileExtension(String url) {
		String ext = "";
		int i = url.lastIndexOf('.');

		// i > 0 rules out a leading dot and i < length-1 a trailing one, so ".rc" and "name." give
		// "", while "Photo.JPG" gives "jpg".
		if (i > 0 && i < url.length() - 1) {
			ext = url.substring(i + 1).toLowerCase();
		}
		return ext;
	}

	/**
	 * Deletes a file.
	 * 
	 * @param url
	 */
	public static void deleteFile(String url) {
		File file = new File(url);
		if (file.exists()) {
			// The boolean result of delete is ignored, so a failed delete goes unnoticed.
			file.delete();
		}
	}

	/**
	 * Reads an optional sign and then digits up to the first non-digit: "-12ab" gives -12, while
	 * "", "abc" and null give 0. Arithmetic is plain int, so values past the int range wrap.
	 */
	public static int str2int(String str) {
		if (str != null) {
			boolean positive = true; // 正数标识
			int result = 0;
			for (int i = 0; i < str.length(); i++) {
				char tmp = str.charAt(i);
				// A sign counts only in the first position; "1-2" stops at the '-' and gives 1.
				if (i == 0 && tmp == '+') { // 正号
					continue;
				}
				if (i == 0 && tmp == '-') { // 负号
					positive = false;
					continue;
				}

				// The first non-digit ends parsing and keeps the digits read so far.
				if (tmp > '9' || tmp < '0') {
					break;
				}
				// 逐位相加
				result = result * 10 + (tmp - '0');
			}
			if (!positive) {
				result = -result;
			}
			return result;
		}
		return 0;
	}

	/**
	 * 判断App是否在后台运行
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isBackground(final Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// Matches the process whose name equals the package name; returns true when its importance
		// is anything other than foreground, and false when no such process is listed.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName())) {
				xUtil.log(
						context.getPackageName(),
						"此appimportace =" + appProcess.importance
								+ ",context.getClass().getName()="
								+ context.getClass().getName());
				if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					xUtil.log(context.getPackageName(),
							"处于后台" + appProcess.processName);
					return true;
				} else {
					xUtil.log(context.getPackageName(),
							"处于前台" + appProcess.processName);
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * 判断手机号码是否有效
	 * 
	 * @param mobile
	 * @return
	 */
	public static boolean isMobileNOValid(String mobile) {
		boolean valid = false;
		if (!TextUtils.isEmpty(mobile)) {
			// Accepts exactly 11 ASCII digits starting with 1; empty or null input fails before
			// matching.
			Pattern p = Pattern.compile("^(1)\\d{10}$");
			Matcher m = p.matcher(mobile);
			valid = m.matches();
		}
		return valid;
	}

	/**
	 * 获取应用META中String类型的数据
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getApplicationMetaStringData(Context context,
			String key) {

		String rslt = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// Returns null when the key is absent or holds a non-string value, and also when the
			// package lookup fails.
			rslt = appInfo.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return rslt;
	}

	/**
	 * 获取应用META中Int类型的数据
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static int getApplicationMetaIntData(Context context, String key) {
		int rslt = -1;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// -1 is returned both for a missing key and for a failed lookup, so a stored value of
			// -1 looks the same as no value.
			rslt = appInfo.metaData.getInt(key, -1);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return rslt;
	}
}

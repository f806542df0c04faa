/*
 * Gives a WebView's JavaScript a set of native calls. Date and time inputs open native picker
 * dialogs, and the picked value goes back by running a JavaScript callback in the same WebView.
 * Login, logout and finish calls set the stored user id, start or stop the background service, and
 * close the hosting activity. JavaScript-interface methods run on a WebView background thread, so
 * dialog work is posted through a Handler built in the constructor. Each picker kind has one
 * dialog at a time, tracked by a field that its dismiss listener clears.
 */
package com.dortalor.android.smoke;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.dortalor.android.smoke.model.ModelUser;
import com.dortalor.android.smoke.service.EldeRenServiceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class ProxyBridge {
    
    private static final String TAG = "ProxyBridge";
    
    Activity mContext;
    WebView mWebView;
    Handler mHandler;
    
    DateFormat dateFormat;
    DateFormat timeFormat;

    public ProxyBridge(Activity context, WebView webView) {
        this.mContext = context;
        this.mWebView = webView;
        // The Handler binds to the constructing thread's looper, so the bridge must be built on
        // the UI thread for posted dialogs to run there.
        this.mHandler = new Handler();
        
        // The same default-locale formats both parse the page's text and format the picked value,
        // so the string sent back matches what was parsed.
        this.dateFormat = DateFormat.getDateInstance();
        this.timeFormat = DateFormat.getTimeInstance();                
    }

    /**
     * Non-null while a date picker is showing.
     */
    DatePickerDialog datePickerDialog;
    
    @JavascriptInterface
    public void onInputDate(final String id, String textDate) {
        // Starts at the current moment; if textDate doesn't parse, the exception is swallowed and
        // the picker opens on today.
        final Calendar calendar = Calendar.getInstance();
        try {
			Date date = this.dateFormat.parse(textDate);
			calendar.setTime(date);
		} catch (ParseException e) {
		}
        
        mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// A call made while a picker is already showing is dropped, along with its id and
				// text.
				if (datePickerDialog == null) {
					datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	
							// Only date fields change, so the time of day stays as parsed or as
							// the current time.
							calendar.set(Calendar.YEAR, year);
							calendar.set(Calendar.MONTH, monthOfYear);
							calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							
							String value = dateFormat.format(calendar.getTime());
							// Runs the page's android.onDateSet with the input id and the
							// formatted date; a javascript: URL executes in the loaded page.
							mWebView.loadUrl("javascript:android.onDateSet('" + id + "', '" + value + "')");
						}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					// Clearing the field on dismiss lets the next onInputDate open a new dialog,
					// whether the user picked a date or cancelled.
					datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							datePickerDialog = null;
						}
					});
					datePickerDialog.show();
				}
			}
		});
    }

    TimePickerDialog timePickerDialog;
    
    @JavascriptInterface
    public void onInputTime(final String id, String textTime) {
        // As with dates, an unparsable time leaves the picker on the current time.
        final Calendar calendar = Calendar.getInstance();
        try {
			Date time = this.timeFormat.parse(textTime);
			calendar.setTime(time);
		} catch (ParseException e) {
		}
        
        mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (timePickerDialog == null) {
					// One time picker at a time; it is shown in 24-hour mode.
					timePickerDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
						
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

							// Only hour and minute change; the date and seconds keep their parsed
							// or current values.
							calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							calendar.set(Calendar.MINUTE, minute);
							
							String value = timeFormat.format(calendar.getTime());
							mWebView.loadUrl("javascript:android.onTimeSet('" + id + "', '" + value + "')");
						}
					}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
					
					timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							 timePickerDialog = null;
						}
					});
					timePickerDialog.show();
				}
			}
		});
    }
    
    @JavascriptInterface
    public void onUserLogin(String userId) {
        Log.d(TAG, "onUserLogin " + userId);
        // The id is stored before the service starts, so XmppNotificationReceiver finds a user id
        // and posts notifications.
        ModelUser.getInstance(mContext).setUserId(userId);
        EldeRenServiceManager.getInstance(mContext).startService();
    }

    @JavascriptInterface
    public void onUserLogout(String userId) {
        Log.d(TAG, "onUserLogout " + userId);
        // Only the service stops; the stored user id is not cleared here, and the userId argument
        // is only logged.
        EldeRenServiceManager.getInstance(mContext).stopService();
    }
    
    @JavascriptInterface
    public void finishApp() {
        Log.d(TAG, "finishApp");
        // Closes the hosting activity; the service keeps running.
        mContext.finish();
    }
}

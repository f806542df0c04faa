package com.dortalor.android.smoke.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.dortalor.android.smoke.MainActivity;
import com.dortalor.android.smoke.R;
import com.dortalor.android.smoke.util.xUtil;

public class Notifier {

	public static final String NOTIFICATION_EXTRA = "notifier:notification_extra";
	public static final String NOTIFICATION_TYPE = "notifier:notification_type";
	/**
	 * The key text reads "tile". Senders and readers must both use this constant, not retype the
	 * string.
	 */
	public static final String NOTIFICATION_TITLE = "notifier:notification_tile";
	public static final String NOTIFICATION_MESSAGE = "notifier:notification_message";

	private static final String TAG = Notifier.class.getSimpleName();
	
	public static Notifier instance = null;
	
	private Context context;
	private NotificationManager notificationManager;
	
	/**
	 * Only the application context is kept, so the activity or service passed in is not retained.
	 * This lazy creation is not synchronized.
	 */
	public static Notifier getInstance(Context context) {
		if (instance == null) {
			instance = new Notifier(context.getApplicationContext());
		}
		return instance;
	}

	private Notifier(Context context) {
		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Shows a notification message in the notification bar.
	 */
	public void notify(int notificationType, String notificationTitle,
			String notificationMessage, String notificationExtra) {
		xUtil.log(TAG, "notify()...");
		xUtil.log(TAG, "notificationType=" + notificationType);
		xUtil.log(TAG, "notificationTitle=" + notificationTitle);
		xUtil.log(TAG, "notificationMessage=" + notificationMessage);
		xUtil.log(TAG, "notificationExtra=" + notificationExtra);
		
		if (isNotificationEnabled()) {
			// Prepare intent which is triggered if the notification is selected
			Intent intent = new Intent(this.context, MainActivity.class);
			intent.putExtra(NOTIFICATION_TITLE, notificationTitle);
			intent.putExtra(NOTIFICATION_MESSAGE, notificationMessage);
			intent.putExtra(NOTIFICATION_TYPE, notificationType);
			intent.putExtra(NOTIFICATION_EXTRA, notificationExtra);
			// setFlags replaces any earlier flags before the two addFlags calls. With SINGLE_TOP
			// plus CLEAR_TOP, an existing MainActivity on top receives the extras in onNewIntent
			// instead of being recreated.
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// Build notification
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context)
			        .setSmallIcon(this.getNotificationIcon()).setContentTitle(notificationTitle).setContentText(notificationMessage).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
			// The stack builder object will contain an artificial back stack for the started intent. This ensures that navigating backward from the intent leads out of the app to Home screen
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);
			// Adds the back stack for the intent(but not the intent self)
			stackBuilder.addParentStack(MainActivity.class);
			// Adds the intent that starts the activity to the top of the stack
			stackBuilder.addNextIntent(intent);
			
			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
			// PendingIntent. Its extras are overwritten by the latest call, so tapping opens with
			// the newest title, message and extra.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			// The fixed id 1 makes each new notification replace the previous one instead of
			// stacking.
			mBuilder.setContentIntent(resultPendingIntent);
			// Post a notification
			notificationManager.notify(1, mBuilder.build());
		} else {
			// Notifications disabled - do nothing
			xUtil.log(TAG, "Notifications disabled.");
		}
	}

	private int getNotificationIcon() {
		return R.mipmap.ic_notification;
	}
	
	private boolean isNotificationEnabled() {
		return true;
	}
	
	private boolean isNotificationToastEnabled() {
		return false;
	}
	
	private boolean isNotificationSoundEnabled() {
		return true;
	}
}

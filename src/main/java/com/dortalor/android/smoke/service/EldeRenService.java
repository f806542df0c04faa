/*
 * Keeps an XMPP push connection running in the background. onCreate saves the phone's device id,
 * gets the XmppManager and queues start(), which registers connectivity listeners and connects.
 * Connect, disconnect and sanity-check requests go through TaskSubmitter onto one single-thread
 * executor, so they run one at a time in the order submitted. onStartCommand queues a sanity check
 * when the connection is authenticated and returns sticky; onDestroy runs stop(), which undoes
 * start(), disconnects and shuts the executor down, after which submissions are dropped. The
 * started flag, read and set under the instance lock, keeps stop() from unregistering listeners
 * that a still-queued start() never registered.
 */
package com.dortalor.android.smoke.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dortalor.android.smoke.util.xUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.elderen.client.ConnectivityReceiver;
import org.elderen.client.LogUtil;
import org.elderen.client.NotificationReceiver;
import org.elderen.client.PhoneStateChangeListener;
import org.elderen.client.XmppManager;

/**
 * The Service for maintaining the active XmppManager object.
 */
public class EldeRenService extends Service {

	public final static String ACTION_NAME = "com.dortalor.android.smoke.EldeRenNotificationService";
	public final static String SERVICE_NAME = "com.dortalor.android.smoke.EldeRenService";
	private static final String LOGTAG = LogUtil.makeLogTag(EldeRenService.class);

	// notification broadcast receiver, receiving from NotificationReceiver
	private BroadcastReceiver notificationReceiver;
	// receiving network connectivity change
	private BroadcastReceiver connectivityReceiver;
	// listening for data connection state changes
	private PhoneStateListener phoneStateListener;

	/**
	 * One worker thread, so queued tasks never overlap; only stop() shuts it down.
	 */
	private ExecutorService executorService;
	private TaskSubmitter taskSubmitter;
	private TaskTracker taskTracker;

	private SharedPreferences sharedPrefs;
	/**
	 * Read from TelephonyManager in onCreate and also saved to preferences under DEVICE_ID.
	 */
	private String deviceId;

	private XmppManager xmppManager;
	private TelephonyManager telephonyManager;
	// set once start() has registered the receivers, which stop() then removes
	private boolean started;

	// constructor
	public EldeRenService() {
		// These fields exist before onCreate, while xmppManager, telephonyManager and sharedPrefs
		// stay null until onCreate runs.
		notificationReceiver = new NotificationReceiver();
		connectivityReceiver = new ConnectivityReceiver(this);
		phoneStateListener = new PhoneStateChangeListener(this);
		executorService = Executors.newSingleThreadExecutor();
		taskSubmitter = new TaskSubmitter(this);
		taskTracker = new TaskTracker(this);
	}

	// get the ExcecutorService
	public ExecutorService getExecutorService() {
		return executorService;
	}

	// get the TaskSubmitter
	public TaskSubmitter getTaskSubmitter() {
		return taskSubmitter;
	}

	// get the TaskTracker
	public TaskTracker getTaskTracker() {
		return taskTracker;
	}

	// get the XmppManager
	public XmppManager getXmppManager() {
		return xmppManager;
	}

	// get the Shared Preferences
	public SharedPreferences getSharedPreferences() {
		return sharedPrefs;
	}

	// get device Id
	public String getDeviceId_2() {
		return deviceId;
	}

	@Override
	public void onCreate() {
		 xUtil.log(LOGTAG, "onCreate()...");
		// get a TelephonyManager
		this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// get Shared Prefs:device Id
		this.sharedPrefs = getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		// getDeviceId requires the READ_PHONE_STATE permission.
		this.deviceId = telephonyManager.getDeviceId();
		SharedPreferences.Editor editor = this.sharedPrefs.edit();
		editor.putString("DEVICE_ID", this.deviceId);
		// apply saves asynchronously, but the value is readable from these preferences at once.
		editor.apply();

		xUtil.log(LOGTAG, "deviceId=" + deviceId);

		// get XmppManager
		this.xmppManager = XmppManager.getInstance(this);
		// start this service
		taskSubmitter.submit(new Runnable() {
			@Override
			public void run() {
				// start() runs on the executor thread, so its registration and connect stay off
				// the main thread.
				EldeRenService.this.start();
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		xUtil.log(LOGTAG, "onStart()...");
		
		try {
			// Only an authenticated connection gets a sanity check; any other state just falls
			// through to the sticky return.
			if (xmppManager != null && xmppManager.getConnection() != null && xmppManager.getConnection().isAuthenticated())
				taskSubmitter.submit(new Runnable() {
					public void run() {
						EldeRenService.this.xmppManager.sanityCheck();
					}
				});
		} catch (Exception e) {
			xUtil.log(LOGTAG, "onStart exception");
			e.printStackTrace();
		}

		// run until explicitly stopped.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		xUtil.log(LOGTAG, "onDestroy()...");
		// Goes through stop(), which also shuts the executor, so this service object can't queue
		// work afterwards.
		stop();
	}

	@Override
	public IBinder onBind(Intent intent) {
		xUtil.log(LOGTAG, "onBind()...");
		// Clients that bind get no binder; the service is meant to be started.
		return null;
	}

	@Override
	public void onRebind(Intent intent) {
		xUtil.log(LOGTAG, "onRebind()...");
	};

	@Override
	public boolean onUnbind(Intent intent) {
		xUtil.log(LOGTAG, "onUnbind()...");
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	public void connect() {
		xUtil.log(LOGTAG, "connect()...");
		// Queued behind any pending task; dropped without notice once the executor is shut down.
		taskSubmitter.submit(new Runnable() {
			@Override
			public void run() {
				EldeRenService.this.getXmppManager().connect();
			}
		});
	}

	public void disconnect() {
		xUtil.log(LOGTAG, "disconnect()...");
		taskSubmitter.submit(new Runnable() {
			@Override
			public void run() {
				EldeRenService.this.getXmppManager().disconnect();
			}
		});
	}

	private void registerNotificationReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.elderen.client.SHOW_NOTIFICATION");
		filter.addAction("org.elderen.client.NOTIFICATION_CLICKED");
		filter.addAction("org.elderen.client.NOTIFICATION_CLEARED");
		registerReceiver(notificationReceiver, filter);
	}

	private void unregisterNotificationReceiver() {
		unregisterReceiver(notificationReceiver);
	}

	private void registerConnectivityReceiver() {
		xUtil.log(LOGTAG, "registerConnectivityReceiver()...");
		// Data-connection changes arrive through the phone-state listener and network changes
		// through the broadcast; unregisterConnectivityReceiver removes both together.
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
	}

	private void unregisterConnectivityReceiver() {
		xUtil.log(LOGTAG, "unregisterConnectivityReceiver()...");
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(connectivityReceiver);
	}

	private void start() {
		xUtil.log(LOGTAG, "start()...");
		// The lock pairs with stop(): the shutdown check and setting started happen together, so
		// the listeners are either registered and later removed, or never registered.
		synchronized (this) {
			// A stop() that came first leaves nothing for this queued start to do.
			if (executorService.isShutdown())
				return;
			registerConnectivityReceiver();
			started = true;
		}
		// Called outside the lock, so stop() never waits for connect to return.
		xmppManager.connect();
	}

	private void stop() {
		xUtil.log(LOGTAG, "stop()...");
		
		synchronized (this) {
			// started stays false if start() never ran or found the executor shut down, and
			// unregisterReceiver throws IllegalArgumentException for a receiver that was never
			// registered.
			if (started)
				unregisterConnectivityReceiver();
			// Runs directly on the calling thread, not through the executor.
			xmppManager.disconnect();
			// Tasks already queued still run but new ones are refused; a queued start() then sees
			// the shutdown and returns early.
			executorService.shutdown();
		}
	}

	public class TaskSubmitter {
		final EldeRenService eldeRenService;

		public TaskSubmitter(EldeRenService eldeRenService) {
			this.eldeRenService = eldeRenService;
		}

		@SuppressWarnings("rawtypes")
		public Future submit(Runnable task) {
			Future result = null;
			// Returns null instead of a Future when the task is null or the executor is shut down
			// or terminated, so callers must allow for null.
			if (!eldeRenService.getExecutorService().isTerminated() && !eldeRenService.getExecutorService().isShutdown() && task != null) {
				result = eldeRenService.getExecutorService().submit(task);
			}
			return result;
		}
	}

	public class TaskTracker {
		final EldeRenService eldeRenService;
		/**
		 * Only increase and decrease change it here, each under this tracker's own lock.
		 */
		public int count;

		public TaskTracker(EldeRenService eldeRenService) {
			this.eldeRenService = eldeRenService;
			this.count = 0;
		}

		public void increase() {
			// getTaskTracker returns this same tracker, so the lock and the counter belong to this
			// object; a decrease with no matching increase can take the count below zero.
			synchronized (eldeRenService.getTaskTracker()) {
				eldeRenService.getTaskTracker().count++;
				xUtil.log(LOGTAG, "Incremented task count to " + count);
			}
		}

		public void decrease() {
			synchronized (eldeRenService.getTaskTracker()) {
				eldeRenService.getTaskTracker().count--;
				xUtil.log(LOGTAG, "Decremented task count to " + count);
			}
		}
	}
}

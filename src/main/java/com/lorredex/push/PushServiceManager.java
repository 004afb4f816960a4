/*
 * Runs one MQTT push connection per process on Android. It connects on background tasks and keeps
 * the link alive with exact alarms and a Wi-Fi lock. It retries failed connects with a doubling
 * delay and routes incoming messages to broadcasts and EventBus subscribers. The singleton shares
 * static state with the connection callbacks: the connection, the screen flag and the set of seen
 * message ids. start() must run before any alarm or Wi-Fi method, because it fetches those system
 * services. A successful ConnectTask posts CONNECTED, which wakes the subscribe and publish calls
 * that were deferred while offline, then resubscribes and replays the offline publish cache.
 */
package com.lorredex.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServiceManager {
	/**
	 * Single background thread used only to delay the restart after a device id change by one
	 * second, so that work never runs on the EventBus posting thread.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Starts true. It is read by the network callback and connectionLost, which skip reconnecting
	 * while the screen is off.
	 */
	static boolean screenOn = true;
	/**
	 * Set first in shutdown and cleared again by resetState, so connectionLost does not start a
	 * reconnect during a deliberate teardown.
	 */
	private boolean shuttingDown = false;

	static final String TAG = PushServiceManager.class.getName();
	/**
	 * Static and shared by every method and inner task. It is created once in start and reused by
	 * each ConnectTask, which replaces only its inner MQTT client.
	 */
	static ConnectionClient connection;
	/**
	 * The default EventBus is used both ways: this object is registered in start to receive
	 * events, and connection status, messages and fallback requests are posted through it.
	 */
	private EventBus stateMachine = EventBus.getDefault();
	private static PushServiceManager instance;
	Context context;

	String appId;
	String installationId;
	SecureString currentUser;
	private String brokerUser;
	private String brokerPassword;
	private WifiManager wifiManager;
	/**
	 * Null until start runs; createPendingIntent callers such as cancelKeepAlive and
	 * cancelReconnect depend on it being set.
	 */
	private AlarmManager alarmManager;
	/**
	 * Held from the first scheduleKeepAlive until cancelKeepAlive, so the Wi-Fi radio stays up
	 * while the MQTT socket is open.
	 */
	private WifiManager.WifiLock wifiLock;

	private BroadcastReceiver screenReceiver;
	private NetworkConnectionIntentReceiver networkReceiver;

	/**
	 * Ids of messages already handled, built with 200 slots. The set is written to the "dataCache"
	 * preference on each new id and read back in start, so a redelivered message is dropped even
	 * after a restart.
	 */
	private static Collection<String> seenMessageIds = new CircularBuffer<>(200);
	/**
	 * Entries of the form topic + separator + raw payload for in-app messages that arrive during a
	 * fresh start. They are persisted under "pendingInAppMsgs" and replayed by
	 * deliverPendingInAppMessages.
	 */
	private Collection<String> pendingInAppIds = new CircularBuffer<>(400);
	private String host;
	private String port;
	private boolean useSecure;
	private LocalBinder<PushServiceManager> binder;
	/**
	 * Retry delay in milliseconds. It starts at 2000, is doubled by scheduleReconnect up to
	 * 120000, and is set back to 2000 after each successful connectClient.
	 */
	private long reconnectDelay;

	/**
	 * Double-checked locking on the class lock. The context passed on the first call is kept for
	 * the process lifetime, and contexts passed later are ignored.
	 */
	public static PushServiceManager getInstance(Context ctx) {
		if (instance == null) {
			synchronized (PushServiceManager.class) {
				if (instance == null) {
					instance = new PushServiceManager(ctx);
				}
			}
		}
		return instance;
	}

	/**
	 * Loads the stored settings but touches no system service; start must be called before alarms,
	 * the Wi-Fi lock or receivers can be used.
	 */
	private PushServiceManager(Context context) {
		this.context = context;
		this.reconnectDelay = 2000L;
		resetState();
		Logger.debug(TAG, "Creating PushServiceManager for " + currentUser);
	}

	private void resetState() {
		this.shuttingDown = false;
		loadSettings();
	}

	/**
	 * The order matters here: system services are fetched before the two cancel calls, which need
	 * alarmManager. Seen ids are restored before any message can arrive, and the manager registers
	 * on EventBus before the connection exists. The network receiver is created once per manager.
	 * The screen receiver is registered on every call.
	 */
	final void start() {
		resetState();
		this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

		cancelKeepAlive();
		cancelReconnect();

		// The set returned by getStringSet is copied into the buffer rather than kept, so later
		// additions never change the stored preference object.
		Set<String> restored = InstallationCallback.getSharedPrefs(context).getStringSet("dataCache", null);
		if (restored != null) {
			seenMessageIds.addAll(restored);
		}

		stateMachine.register(this);

		this.binder = new LocalBinder<>(this);
		if (this.networkReceiver == null) {
			this.networkReceiver = new NetworkConnectionIntentReceiver(this.context, new CompletionListener() {
				private PushServiceManager owner = PushServiceManager.this;

				@Override
				public void onCompleted() {
					// Takes the same class lock as subscribe and getConnectionStatus. Reconnecting
					// when online is cheap, because reconnect returns early if a client is already
					// connected or connecting. Going offline only removes the pending retry alarm.
					synchronized (PushServiceManager.class) {
						if (this.owner.isNetworkConnected()) {
							Logger.info(TAG, "Network available");
							if (!screenOn) {
								Logger.info(TAG, "Ignore reconnects when screen is off");
							} else {
								this.owner.reconnect();
							}

						} else {
							Logger.info(TAG, "Network un-available");
							this.owner.cancelReconnect();
						}
					}
				}
			});
		}

		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenStateReceiver(this);
		if (context != null) {

			try {

				// The application context is tried first so the registration is not tied to a
				// shorter-lived context. If that throws, the given context is used instead, and a
				// second failure is only printed.
				context.getApplicationContext().registerReceiver(this.screenReceiver, screenFilter);

			} catch (Exception ex) {

				ex.printStackTrace();
				try {
					this.context.registerReceiver(this.screenReceiver, screenFilter);

				} catch (Exception e) {
					e.printStackTrace();

				}

			}

		}

		// The ConnectionClient constructor already tries to build an MQTT client from the loaded
		// settings; on failure it leaves the client null, and connectClient builds a new one
		// anyway.
		if (connection == null) {
			connection = new ConnectionClient();
		} else Logger.warn(TAG, "Already have a connection? Is this service being created twice?");

		// Replays in-app messages that were held back during an earlier fresh start.
		deliverPendingInAppMessages(); // Catch up
	}

	static boolean isSeenMessage(String id) {
		return seenMessageIds.contains(id);
	}

	static boolean isScreenOn() {
		return screenOn;
	}

	/** Screen turned on: reconnect if the connection was lost while it was off. */
	static void onScreenOn(PushServiceManager manager) {
		// reconnect returns early when offline or already connected or connecting, so repeated
		// screen-on events start at most one attempt.
		manager.reconnect();
	}

	/** Screen turned off: drop the pending reconnect, as lost connections are not retried while off. */
	static void onScreenOff(PushServiceManager manager) {
		manager.cancelReconnect();
	}

	/**
	 * Passes four guards in order: SDK disabled, realtime disabled, offline, then a client already
	 * connected or connecting. Only when all pass does it start a ConnectTask on the shared thread
	 * pool. An existing but idle connection only adds a log line describing why a new attempt is
	 * needed.
	 */
	final void connect() {
		if(AdpPushClient.isDisabledSdk()){
			return;
		}
		if (!AdpPushClient.get().isEnabledRealtime())
			return;
		if (!isNetworkConnected()) {
			Logger.debug(TAG, "We are not online, Don't start!");
			return;
		} else if (connection != null &&
				(connection.isConnecting() || connection.isConnectedClient())) {
			String statusMsg = "NotConnected";

			if (connection.isConnectedClient()) {
				statusMsg = "Connected";
			} else if (connection.isConnecting()) {
				statusMsg = "Connecting";
			}

			Logger.warn(TAG, "Don't start a connection, we are already " + statusMsg);
			return;

		} else if (connection != null) {
			String statusMsg = "conn.client is null";
			if (connection.client != null)
				if (connection.client.isConnected()) statusMsg = "Connected";
				else statusMsg = "NotConnected";


			Logger.warn(TAG, "Start a connection but our current connection " + statusMsg);
		}
		Logger.debug(TAG, "Start a connection");

		new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}

	/**
	 * Unlike connect, an active or in-progress client is torn down first and a new ConnectTask is
	 * always started once the guards pass.
	 */
	final void restartConnection() {
		if(AdpPushClient.isDisabledSdk()){
			return;
		}
		if (!AdpPushClient.get().isEnabledRealtime())
			return;
		if (!isNetworkConnected()) {
			Logger.debug(TAG, "We are not online, Don't restart!");
			return;
		}

		if (connection != null &&
				(connection.isConnecting() || connection.isConnectedClient())) {
			Logger.warn(TAG, "Attempt to disconnect existing client first");
			connection.disconnect();
		}
		Logger.debug(TAG, "Restart connection");

		new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);

	}

	/**
	 * True only when the connection exists and its Paho client reports connected; the connecting
	 * flag is ignored here.
	 */
	private static boolean isConnected() {
		if (connection != null && connection.isConnectedClient()) {
			return true;
		}
		return false;
	}

	/**
	 * Expects start to have created the connection. The ping runs on the thread pool, and a
	 * successful ping schedules the next keepalive alarm.
	 */
	final void sendKeepAlive() {
		if (connection.isConnectedClient()) {
			Logger.info(TAG, "send keepalive");
			new KeepAliveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		} else {
			Logger.warn(TAG, "Don't send keepalive, not connected.");
		}
	}

	/**
	 * Both alarms use request code 0 and flags 0. The PendingIntents differ only by action, and
	 * Intent matching compares actions, so the KEEP_ALIVE and RECONNECT alarms stay separate.
	 * Building the same action again yields a matching PendingIntent, which is what lets cancel
	 * find the one set earlier.
	 */
	private PendingIntent createPendingIntent(String action) {
		Intent rIntent = new Intent();
		rIntent.setClass(this.context, PushService.class);
		rIntent.setAction(action);
		return PendingIntent.getService(this.context, 0, rIntent, 0);
	}

	/**
	 * The lock reference is nulled even when release throws, so the next scheduleKeepAlive always
	 * acquires a fresh lock.
	 */
	final void cancelKeepAlive() {
		Logger.info(TAG, "Cancel keepalive & release lock");
		this.alarmManager.cancel(createPendingIntent("KEEP_ALIVE"));
		if (wifiLock != null) {
			try {
				wifiLock.release();
			} catch (Exception ex) {
				Logger.info(TAG, "Wifi lock release failed");
			}
			wifiLock = null;
			Logger.info(TAG, "Wifi lock released");
		}
	}

	/**
	 * The delay doubles before it is used. From 2000, the calls give 4000, 8000, 16000, 32000,
	 * 64000, then 120000 (the cap applied to 128000). The next call sees 120000, resets to 2000
	 * and waits 4000 again, so the waits cycle. Cancelling first replaces any alarm already
	 * pending. RTC_WAKEUP counts in wall-clock time and wakes the device.
	 */
	public final void scheduleReconnect() {
		if (this.reconnectDelay >= 120000L) {
			this.reconnectDelay = 2000L;
		}
		this.reconnectDelay = Math.min(this.reconnectDelay << 1, 120000L);

		Logger.info(TAG, "Scheduling reconnect timer in " + this.reconnectDelay + "ms.");
		PendingIntent pIntent = createPendingIntent("RECONNECT");
		this.alarmManager.cancel(pIntent);
		this.alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + this.reconnectDelay, pIntent);
	}


	public final void cancelReconnect() {
		Logger.info(TAG, "Canceling reconnect");
		this.alarmManager.cancel(createPendingIntent("RECONNECT"));
	}

	/**
	 * Has the same guards as connect without the idle-state log. It is used by the network
	 * callback, screen-on and connectionLost.
	 */
	final void reconnect() {
		if(AdpPushClient.isDisabledSdk()){
			return;
		}
		if (!AdpPushClient.get().isEnabledRealtime())
			return;
		if (!isNetworkConnected()) {
			Logger.warn(TAG, "We are not online, don't reconnect");
			return;
		} else if (connection != null &&
				(connection.isConnectedClient() || connection.isConnecting())) {

			String statusMsg;
			if (connection.isConnectedClient()) {
				statusMsg = "Connected";
			} else {
				statusMsg = "Connecting";
			}

			Logger.warn(TAG, "We are " + statusMsg + ", don't reconnect");
			return;
		}

		Logger.debug(TAG, "Reconnect a connection");

		new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}

	/**
	 * The shutdown flag is set before disconnecting so any connectionLost that arrives during
	 * teardown skips its reconnect. Alarms and the Wi-Fi lock go next, then the client, the
	 * service and both receivers, and last the EventBus registration. The static connection object
	 * is kept, so a later start reuses it and only logs a warning.
	 */
	final void shutdown() {
		this.shuttingDown = true;
		cancelReconnect();
		cancelKeepAlive();
		if (connection != null)
			connection.disconnect();
		context.stopService(new Intent(context, PushService.class));
		if (networkReceiver != null) {
			networkReceiver.unregister();
			networkReceiver = null;
		}
		if ( screenReceiver != null) {
			try {

				// Unregisters in the same order as start registered: the application context
				// first, then the given context if that throws.
				context.getApplicationContext().unregisterReceiver(this.screenReceiver);

			}
			catch (Exception ex){
				ex.printStackTrace();
				try {
				context.unregisterReceiver(this.screenReceiver);

			}
			catch (Exception e){
				e.printStackTrace();

			}

			}
			screenReceiver = null;
		}
		if (binder != null) binder = null;
		stateMachine.unregister(this);
	}

	/**
	 * The checks are ordered so a connected client reports CONNECTED even if the connecting flag
	 * is still set. For example, after connectClient returns but before ConnectTask clears the
	 * flag, the status is CONNECTED, not CONNECTING.
	 */
	public static ConnectionStatus getConnectionStatus() {
		ConnectionStatus status = null;
		synchronized (PushServiceManager.class) {
			if (connection == null)
				status = ConnectionStatus.NOT_INITIALIZED;
			else if (connection.isConnectedClient())
				status = ConnectionStatus.CONNECTED;
			else if (connection.isConnecting())
				status = ConnectionStatus.CONNECTING;
			else
				status = ConnectionStatus.DISCONNECTED;
		}
		return status;
	}



	public void onEvent(String event) {
	}



	/**
	 * On DeviceIdChange, subscriptions are marked dirty so getSubscriptionTopics returns a full
	 * list again. After one second on the scheduler thread, the service is restarted with the
	 * RESTART action.
	 */
	public void onEvent(DeviceEvents event) {
		switch (event) {
			case DeviceIdChange:
				Logger.debug(TAG, "DeviceId changed, time to re-subscribe for new ids...");
				scheduler.schedule(new Runnable() {
					private PushServiceManager owner = PushServiceManager.this;

					@Override
					public void run() {
						AdpPushClient.get().makeSubsDirty();
						PushService.startWithAction(this.owner.context, "RESTART");
					}
				}, 1L, TimeUnit.SECONDS);
				break;
		}
	}

	public void onEvent(ServiceCommand cmd) {
		synchronized (PushServiceManager.class) {
			// Only logs the command with the current status; no command changes state here.
			Logger.verbose(TAG, "Got service " + cmd + " in state " + PushServiceManager.getConnectionStatus());

			return;
		}
	}

	/**
	 * Each stored entry is split on the separator into topic and payload, rebuilt with
	 * buildMessage and dispatched directly, skipping the dedupe and in-app checks in
	 * handleMessage. A bad entry is logged and skipped, and the rest still run.
	 */
	private void deliverPendingInAppMessages() {
		Set<String> pending = InstallationCallback.getSharedPrefs(this.context)
				.getStringSet("pendingInAppMsgs", null);
		if (pending != null) {
			Logger.info(TAG, "Delivering in-app messages: " + pending.size());
			for (String raw : pending) {
				try {
					String[] bits = raw.split("_BAHDRPA_");
					dispatchMessage(buildMessage(bits[0], bits[1]), bits[1]);
				} catch (Exception e) {
					Logger.errorWithCause(TAG, "Error delivering in-app message ", e);
				}
			}
			// A new empty buffer is stored with commit, which writes synchronously, so the same
			// messages are not replayed on the next start.
			this.pendingInAppIds = new CircularBuffer<String>(400);
			InstallationCallback.getSharedPrefs(this.context).edit()
					.putStringSet("pendingInAppMsgs",
							new HashSet<String>(
									Arrays.asList(this.pendingInAppIds.toArray(new String[this.pendingInAppIds.size()]))))
					.commit();
		}
	}

	private boolean isNetworkConnected() {
		NetworkInfo info = InstallationCallback.getActiveNetworkInfo(this.context);
		if (info != null && info.isConnected()) {
			return true;
		}
		return false;
	}

	public final class LocalBinder<S> extends Binder {

		public LocalBinder(S service) {
			new WeakReference<S>(service);
		}
	}

	/**
	 * Runs from resetState and again at the start of every ConnectTask, so stored ids, credentials
	 * and broker settings changed between attempts apply to the next connect. useSecure defaults
	 * to true when never stored.
	 */
	private void loadSettings() {
		AdpPushClient adpClient = AdpPushClient.get();
		this.installationId = adpClient.getInstallationId();
		this.appId = InstallationCallback.getStoredAppId(this.context);
		this.currentUser = InstallationCallback.getStoredUserId(this.context);
		this.brokerUser = InstallationCallback.getStoredUsername(this.context);
		this.brokerPassword = InstallationCallback.getStoredPassword(this.context);

		this.host = InstallationCallback.getSharedPrefs(this.context).getString("host", null);
		this.port = InstallationCallback.getSharedPrefs(this.context).getString("port", null);
		this.useSecure = InstallationCallback.getSharedPrefs(this.context).getBoolean("useSecure", true);
		InstallationCallback.getSharedPrefs(this.context).getBoolean("energySaverMode", false);
		getKeepAliveSeconds();
	}

	/**
	 * On mobile data it reads "ka-data" with a default of 180 seconds; on any other network it
	 * reads "ka-wifi" with a default of 300. A missing or zero value falls back to the default.
	 * The set-ka-data and set-ka-wifi push commands write these keys. For example, a stored 240 on
	 * mobile data gives 240 seconds here and a 240000 ms alarm.
	 */
	private short getKeepAliveSeconds() {
		short keepAliveSeconds;
		if (InstallationCallback.isMobileConnected(this.context)) {
			keepAliveSeconds = (short) InstallationCallback.getSharedPrefs(this.context).getInt("ka-data", 0);
			if (keepAliveSeconds == 0)
				keepAliveSeconds = 180;
		} else {
			keepAliveSeconds = (short) InstallationCallback.getSharedPrefs(this.context).getInt("ka-wifi", 0);
			if (keepAliveSeconds == 0) {
				keepAliveSeconds = 300;
			}
		}
		return keepAliveSeconds;
	}

	/**
	 * The topic is classified by substring. A "/delivery/" topic gives a delivery message whose
	 * subject is segment 4. An "/event/" topic gives an event message with the event name from
	 * segment 3 and the subject from segment 4, so "app/A/event/click/42" yields "click" and "42".
	 * Any other topic is parsed as JSON with channel segments 3 and 4, so "app/A/user/public/news"
	 * gives "public/news". If parsing fails, a push message is built whose body carries the error
	 * text.
	 */
	private ChabokMessage buildMessage(String topic, String data) {
		ChabokMessage message = null;

		if (topic.contains("/delivery/")) {
			message = new DeliveryMessage(getTopicSubject(topic), data);
			message.setChannel(topic);
			Logger.info(TAG, "Delivery message " + getTopicSubject(topic) + ", " + data);
		} else if (topic.contains("/event/")) {
			String[] bits = topic.split("/");
			message = new EventMessage(bits[3], getTopicSubject(topic), data);
			message.setChannel(topic);
			Logger.info(TAG, "Event message " + getTopicSubject(topic) + ", " + data);
		} else {
			try {
				message = PushMessage.fromJson(data, getTopicChannel(topic));
			} catch (Throwable ex) {
				Logger.errorWithCause(TAG, ex.getMessage(), ex);
				String newText = "error: " + ex.getMessage() + " on received data " + data;
				message = new PushMessage();
				message.setChannel(getTopicChannel(topic));
				message.setId("fixMockUUID");
				((PushMessage) message).setBody(newText);

				((PushMessage) message).setCreatedAt(System.currentTimeMillis());
			}
		}

		return message;
	}

	/**
	 * Push messages may raise a notification and are broadcast with the message's intent type as
	 * action. The app package is added as category, so only receivers that declare this app's
	 * package category match. The extras hold the topic and the raw payload. Every message type is
	 * then posted on EventBus.
	 */
	private void dispatchMessage(ChabokMessage message, String messageData) {
		if (message instanceof PushMessage) {
			if (((PushMessage) message).isNotify()) {
				AdpPushClient.get().notifyNewMessage((PushMessage) message);
			}

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(message.getIntentType());
			broadcastIntent.addCategory(this.context.getPackageName());
			broadcastIntent.putExtra("com.lorredex.push.client.MSGRECVD_TOPIC", message.getChannel());
			broadcastIntent.putExtra("com.lorredex.push.client.MSGRECVD_MSGBODY", messageData);
			this.context.sendBroadcast(broadcastIntent);
		}

		// Subscribers are matched on the exact runtime class. Posting only when one exists skips
		// EventBus's handling of events that have no subscriber.
		if (this.stateMachine.hasSubscriberForEvent(message.getClass()))
			this.stateMachine.post(message);
	}

	/**
	 * When offline, a one-shot EventBus listener is registered. On the next CONNECTED post it
	 * calls subscribe again and unregisters itself; if the link dropped in between, that call
	 * defers once more. Each deferred call gets its own listener, so repeated calls are all
	 * retried. When connected, the topic is built and a SubscribeTopicTask runs on the thread
	 * pool.
	 */
	final void subscribe(String channelName, boolean liveOnly, Callback<String> clbk) {
		synchronized (PushServiceManager.class) {
			if (!isConnected()) {
				Logger.warn(TAG, "No Connection or not connected, delay subscribe");
				this.stateMachine.register(new Object() {
							private PushServiceManager owner = PushServiceManager.this;
							private String pendingChannel = channelName;
							private boolean live = liveOnly;
							private Callback callback = clbk;

							public void onEvent(ConnectionStatus status) {
								if (status == ConnectionStatus.CONNECTED) {
									this.owner.subscribe(this.pendingChannel, this.live, this.callback);
									this.owner.stateMachine.unregister(this);
								}
							}
						});

				return;
			}

			SecureString topicName = buildChannelTopic(channelName);
			new SubscribeTopicTask(this, topicName, liveOnly, clbk)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
		}
	}

	/**
	 * Defers the same way as subscribe but builds an event topic,
	 * app/<appId>/event/<name>/<subject>, and runs a SubscribeTask.
	 */
	final void subscribeEvent(String eventName, String subject, boolean liveOnly, Callback<String> clbk) {
		synchronized (PushServiceManager.class) {
			if (!isConnected()) {
				Logger.warn(TAG, "No Connection or not connected, Delay event subscribe");
				this.stateMachine.register(new Object() {
							private PushServiceManager owner = PushServiceManager.this;
							private boolean live = liveOnly;
							private Callback callback = clbk;
							private String pendingEvent = eventName;
							private String installId = subject;

							public void onEvent(ConnectionStatus status) {
								if (status == ConnectionStatus.CONNECTED) {
									this.owner.subscribeEvent(this.pendingEvent, this.installId, this.live, this.callback);

									this.owner.stateMachine.unregister(this);
								}
							}
						});

				return;
			}
			String topicName = buildEventTopic(eventName, subject);
			new SubscribeTask(this, topicName, liveOnly, clbk)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
		}
	}

	/**
	 * Unlike the subscribe methods, this does not wait for a connection: when offline it fails at
	 * once through the callback.
	 */
	final void unsubscribeEvent(String eventName, String subject, Callback<String> clbk) {
		synchronized (PushServiceManager.class) {
			if (!isConnected()) {
				Logger.warn(TAG, "No Connection or not connected, Delay event unsubscribe");
				clbk.onFailure(new Exception("Not Connected"));
				return;
			}
			String topicName = buildEventTopic(eventName, subject);
			new UnsubscribeEventTask(this, topicName, clbk)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
		}
	}

	/**
	 * Fails immediately through the callback when offline, the same as unsubscribeEvent. It is not
	 * deferred.
	 */
	final void unsubscribe(String channelName, Callback<Boolean> clbk) {
		synchronized (PushServiceManager.class) {
			if (!isConnected()) {
				Logger.warn(TAG, "No Connection or not connected, How to unsub?");
				clbk.onFailure(new Exception("Not Connected"));
				return;
			}
			SecureString topicName = buildChannelTopic(channelName);

			new UnsubscribeTopicTask(this, topicName, clbk)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
		}
	}

	/**
	 * With appId A: "news" gives app/A/user/public/news. "private/inbox" gives app/A/user/<current
	 * user>/inbox. Any other two-part name, such as "foo/bar", gives app/A/user/public/bar. Three
	 * or more parts throw IllegalArgumentException.
	 */
	private SecureString buildChannelTopic(String channel) {
		String[] segments = channel.split("/");
		if (segments.length == 1) {
			return buildUserChannel("public", channel);
		}
		if (segments.length == 2) {
			if (channel.contains("private/"))
				return buildUserChannel(this.currentUser.reveal(), segments[1]);
			return buildUserChannel("public", segments[1]);
		}

		throw new IllegalArgumentException("Invalid Channel Name " + channel);
	}

	private SecureString buildUserChannel(String user, String channel) {
		return SecureString.wrap(new StringBuilder().append("app/").append(this.appId).append("/user/").append(user).append("/").append(channel).toString());
	}

	/**
	 * Differs from buildChannelTopic: a two-part name is appended as it is, so "public/news" gives
	 * app/<appId>/user/public/news. A one-part name goes under the current user.
	 * getSubscriptionTopics passes the installation id as a single segment.
	 */
	final String getUserTopic(String channel) {
		String[] segments = channel.split("/");
		if (segments.length == 2) {
			return new StringBuilder().append("app/").append(this.appId).append("/user/").append(channel).toString();
		}
		if (segments.length == 1) {
			return SecureString.wrap(new StringBuilder().append("app/").append(this.appId).append("/user/")
					.append(this.currentUser.reveal()).append("/").append(channel).toString()).reveal();
		}
		throw new IllegalArgumentException("Invalid Channel Name " + channel);
	}

	private String buildEventTopic(String eventName, String subject) {
		return new StringBuilder().append("app/").append(this.appId).append("/event/").append(eventName).append("/").append(subject).toString();
	}

	/**
	 * Requires at least five slash-separated segments; a shorter topic throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String getTopicSubject(String topicName) {
		String[] segments = topicName.split("/");

		return segments[4];
	}

	private static String getTopicChannel(String topicName) {
		String[] segments = topicName.split("/");

		return segments[3] + "/" + segments[4];
	}



	/**
	 * An empty or missing user is set to "*" on the message itself and maps to the "public" path
	 * segment. The publish is neither live-only nor stateful, so a failed publish is stored in the
	 * offline cache.
	 */
	public final void publish(PushMessage message, Callback<Boolean> result) {
		if (message.getUser() == null || message.getUser().isEmpty()) {
			message.setUser("*");
		}
		SecureString payload = SecureString.wrap(message.toJson());
		String user = message.getUser().equals("*") ? "public" : message.getUser();
		String topic = new StringBuilder().append("app/").append(this.appId).append("/publish/").append(user).append("/").append(message.getChannel()).toString();
		publishWithFallback(topic, payload, false, false, result);
	}

	/**
	 * When offline, the caller's callback is not called; it is handed to a one-shot listener that
	 * retries on CONNECTED. Before retrying, the listener asks EventDataSender to delete the
	 * payload; if that returns true, the data is treated as already sent another way and the
	 * publish is dropped. The topic is also routed at once to the fallback path: track topics go
	 * to sendTrackEvent with type 2, and other event topics with type 3.
	 */
	final void publishMessage(final String topicName, final SecureString payload, final boolean liveOnly, final boolean statefull, final Callback<Boolean> resultCallback) {

		if (!isConnected()) {
			this.stateMachine.register(new Object() {
				private String pendingTopic = topicName;
				private SecureString payloadData = payload;
				private boolean isLive = liveOnly;
				private boolean isStateful = statefull;
				private Callback pendingCallback = resultCallback;
				private PushServiceManager owner = PushServiceManager.this;

				public void onEvent(ConnectionStatus status) {
					if (status == ConnectionStatus.CONNECTED) {


						try {
							EventDataSender eventDataSender = EventDataSender.getInstance();
							if (eventDataSender.deleteEventData(this.payloadData)) {
								Logger.debug(Logger.logTag ,"-- Ignore publishing delivered events..... by fallback request for fallback publish.  topic = " + this.pendingTopic);
								this.owner.stateMachine.unregister(this);
								return;
							}

							this.owner.publishMessage(this.pendingTopic, this.payloadData, this.isLive, this.isStateful, this.pendingCallback);
						} catch (Exception exception) {
							exception.printStackTrace();
						}

						this.owner.stateMachine.unregister(this);
					}
				}
			});
			if (topicName.contains(new StringBuilder().append("app/").append(this.appId).append("/track/").toString())) {
				sendTrackEvent(topicName, payload, 2);
			} else if (topicName.contains(new StringBuilder().append("app/").append(this.appId).append("/event/clientEvent/").toString())) {
				this.stateMachine.post(ChabokCommunicateStatus.NeedToSendWithFallbackRequest);
			} else if (topicName.contains(new StringBuilder().append("app/").append(this.appId).append("/event/").toString())) { //other event
				sendTrackEvent(topicName, payload, 3);

				return;
			}
			return;
		} else {
			new PublishTask(this, topicName, payload, liveOnly, statefull, resultCallback)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
		}
	}

	/**
	 * Builds {"type": trackType, "data": payload plus eventName}, with the event name taken from
	 * topic segment 3. For example, app/A/track/purchase/x gives "purchase". The result is posted
	 * on EventBus with the NotConnectedToPushTrackEvent status. A payload that is not JSON is
	 * printed and dropped.
	 */
	private void sendTrackEvent(String topicName, SecureString payload, int trackType) {
		try {

			JSONObject data = new JSONObject();
			JSONObject jsonPayload = new JSONObject(payload.reveal());
			String eventName = topicName.split("/")[3];

			jsonPayload.put("eventName", eventName);
			data.put("type", trackType);
			data.put("data", jsonPayload);
			ChabokCommunicateEvent dataEvent = new ChabokCommunicateEvent(data, ChabokCommunicateStatus.NotConnectedToPushTrackEvent);
			this.stateMachine.post(dataEvent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Track data goes to app/<appId>/track/<name>/<subject>; event and any other type use the
	 * event topic. The result only reaches the log, and failures of non-live publishes are stored
	 * offline by publishWithFallback.
	 */
	final void publishReliably(PayloadType payloadType, String name, String subject, SecureString payload, boolean liveOnly, boolean statefull) {
		String publishTopic;
		switch (payloadType) {
			case track:
				publishTopic = new StringBuilder().append("app/").append(this.appId).append("/track/")
						.append(name).append("/").append(subject).toString();
				break;
			case event:
			default:
				publishTopic = buildEventTopic(name, subject);
				break;
		}

		publishWithFallback(publishTopic, payload, liveOnly, statefull, new Callback() {
			public void onSuccess(Object object) {
				Logger.info(TAG, "publishReliably success " + (Boolean) object);
			}

			public void onFailure(Throwable exception) {
				Logger.error(TAG, "publishReliably failed " + exception.getMessage());
			}
		});
	}

	/**
	 * Wraps the caller's callback. On failure, a publish that is not live-only is written to the
	 * offline cache with QoS 1 before the failure is passed on. An exception thrown synchronously
	 * by publishMessage goes straight to the callback without being stored.
	 */
	private void publishWithFallback(final String topic, final SecureString payload, final boolean liveOnly, final boolean statefull, final Callback<Boolean> callback) {
		try {
			publishMessage(topic, payload, liveOnly, statefull, new Callback() {
				private Callback resultCallback = callback;
				private boolean isLive = liveOnly;
				private String topicName = topic;
				private SecureString payloadData = payload;
				private boolean isStateful = statefull;
				private PushServiceManager owner = PushServiceManager.this;

				public void onSuccess(Object res) {

					this.resultCallback.onSuccess((Boolean) res);
				}

				public void onFailure(Throwable exception) {
					if (!this.isLive) {
						this.owner.storeOfflineMessage(this.topicName, this.payloadData, 1, this.isStateful);
					}

					this.resultCallback.onFailure(exception);
				}
			});
		} catch (Exception e) {
			Logger.errorWithCause(TAG, "Couldn't Publish Message ", e);
			callback.onFailure(e);
		}
	}

	private SharedPreferences getPrefs() {
		return InstallationCallback.getSharedPrefs(this.context);
	}

	// Returns {topics, QoS levels} to subscribe to, or an empty array when no subscribe is needed.
	Object[] getSubscriptionTopics() {
		// Returns an empty array when the stored subscription set is not dirty. Otherwise it lists
		// every stored channel, then the installation-id topic, then a delivery wildcard if that
		// is enabled, all at QoS 1. The result is two parallel arrays: with two stored channels
		// and delivery enabled, it holds 4 topic strings and qos {1,1,1,1}.
		Set<String> channels = InstallationCallback.getTopics(this.context);
		String[] storedChannels = channels.toArray(new String[channels.size()]);
		if (!InstallationCallback.isSubscriptionDirty(this.context)) {
			return new Object[0];
		}
		ArrayList<String> topics = new ArrayList<String>();
		ArrayList<Integer> qosLevels = new ArrayList<Integer>();
		for (String channel : storedChannels) {
			topics.add(getUserTopic(channel));
			qosLevels.add(1);
		}
		topics.add(getUserTopic(this.installationId));
		qosLevels.add(1);
		if (AdpPushClient.get().deliveryTopicEnabled()) {
			topics.add(new StringBuilder().append("app/").append(this.appId).append("/delivery/")
					.append(this.currentUser.reveal()).append("/#").toString());
			qosLevels.add(1);
		}
		int[] qos = new int[qosLevels.size()];
		int index = 0;
		for (Integer level : qosLevels) {
			qos[index++] = level;
		}
		return new Object[]{topics.toArray(new String[topics.size()]), qos};
	}

	void clearSubscriptionDirty() {
		// Pairs with getSubscriptionTopics: once the flag is cleared, that method returns an empty
		// array until something marks subscriptions dirty again.
		InstallationCallback.clearSubscriptionDirty(this.context, false);
	}

	/**
	 * Read-modify-write of the "offlineCache" string set. Each record is topic, payload, qos and
	 * stateful joined by the "_:_" separator. Because it is a set, an identical record stored
	 * twice is kept once. The stored set is copied rather than edited, and apply writes in the
	 * background.
	 */
	private void storeOfflineMessage(String topicName, SecureString payload, int qos, boolean stateful) {
		Logger.info(TAG, new StringBuilder().append("Storing offline message ").append(topicName).append(": ").append(payload).toString());
		Collection<String> msgs = new HashSet<String>(50);
		Set<String> restored = InstallationCallback.getSharedPrefs(this.context).getStringSet("offlineCache", null);
		if (restored != null) {
			msgs.addAll(restored);
		}
		msgs.add(new StringBuilder().append(topicName).append("_:_").append(payload.reveal()).append("_:_").append(qos).append("_:_").append(stateful).toString());

		InstallationCallback.getSharedPrefs(this.context).edit().putStringSet("offlineCache",
				new HashSet<String>(Arrays.asList(msgs.toArray(new String[msgs.size()])))).apply();
	}

	/**
	 * Builds appId/userId/installationId. A missing part throws IllegalStateException, which
	 * ConnectTask treats as not worth retrying.
	 */
	private SecureString getClientId() {
		if (this.appId == null)
			throw new IllegalStateException("appId not set");
		if (this.currentUser.reveal() == null)
			throw new IllegalStateException("userId not set");
		if (this.installationId == null) {
			throw new IllegalStateException("installationId not set");
		}

		return SecureString.wrap(this.appId + "/" + this.currentUser.reveal() + "/" + this.installationId);
	}

	private void resubscribeAll() {
		synchronized (PushServiceManager.class) {
			if (!isConnected()) {
				Logger.warn(TAG, "No Connection or not connected, How to subscribe?");
				return;
			}


			// Runs only while connected; the task does the actual resubscribe.
			new ResubscribeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
		}
	}

	/**
	 * The stored set is copied and the preference cleared before anything is published, so a
	 * record that fails again is written back by storeOfflineMessage rather than left in place
	 * twice. A record parses only when the separator splits it into exactly four fields; other
	 * records are logged and dropped. Replays always publish with live and stateful false, but a
	 * failure stores the record's original qos and stateful values again.
	 */
	private void republishOfflineMessages() {
		Collection<String> msgs = new HashSet<String>(50);
		Set<String> restored = InstallationCallback.getSharedPrefs(this.context).getStringSet("offlineCache", null);
		if (restored != null) {
			msgs.addAll(restored);
		}

		InstallationCallback.getSharedPrefs(this.context).edit().putStringSet("offlineCache", new HashSet<String>()).apply();
		for (String msg : msgs) {
			Logger.info(TAG, new StringBuilder().append("Going to republish offline message ").append(msg).toString());
			String[] data = msg.split("_:_");
			if (data.length == 4)
				try {

					publishMessage(data[0], SecureString.wrap(data[1]), false, false,
							new Callback() {

								public void onSuccess(Object object) {
								}


								public void onFailure(Throwable exception) {
									storeOfflineMessage(data[0], SecureString.wrap(data[1]), Integer.parseInt(data[2]), Boolean.parseBoolean(data[3]));
								}
							});
				} catch (Exception e) {
					Logger.errorWithCause(TAG, new StringBuilder().append("Error publishing offline msg ").append(data[1]).toString(), e);
				}
			else
				Logger.info(TAG, new StringBuilder().append("Error in parsing offline message ").append(Arrays.toString(data)).toString());
		}
	}

	private void scheduleKeepAlive() {
		// A short number of seconds times 1000 cannot overflow an int; 180 seconds gives 180000
		// ms. The elapsed-since-boot clock is not affected by wall-clock changes. From KitKat on,
		// set became inexact, so setExact keeps pings on time.
		long delay = getKeepAliveSeconds() * 1000;

		Logger.info(TAG, "Scheduling keepalive timer in " + delay + "ms.");
		PendingIntent pIntent = createPendingIntent("KEEP_ALIVE");

		this.alarmManager.cancel(pIntent);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pIntent);
		} else {
			this.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pIntent);
		}

		// The lock is acquired only when none is held, so repeated scheduling after each message
		// or delivery does not stack acquisitions.
		if (this.wifiLock == null) {
			this.wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PushService");
			this.wifiLock.acquire();
			Logger.info(TAG, "WifiLock acquired");
		}
	}

	private String getBrokerUrl() {
		String prefix = "tcp://";
		if (this.useSecure) {
			prefix = "ssl://";
		}
		Logger.info(TAG, "Broker Host " + prefix + this.host + this.port);
		return prefix + this.host + this.port;
	}

	/**
	 * A message without an id, or with one already in seenMessageIds, falls through to the
	 * duplicate log. A new id is added and the whole set is persisted before any handling. Push
	 * messages then pass several checks in order: command messages are executed and not
	 * dispatched, expired ones are dropped, bodies with the marker prefix are dropped, and in-app
	 * messages during a fresh start are deferred. Everything left is dispatched.
	 */
	private void handleMessage(SecureString topic, SecureString messagePayload) {
		// This call is outside the try, so a topic with too few segments throws straight to
		// messageArrived.
		ChabokMessage message = buildMessage(topic.reveal(), messagePayload.reveal());
		try {
			if (message.getId() != null) {

				String id = message.getId();

				boolean isNew = false;
				if (seenMessageIds.contains(id)) {
					isNew = false;
				} else {
					isNew = seenMessageIds.add(id);
					SharedPreferences prefs = getPrefs();
					prefs.edit().putStringSet("dataCache",
							new HashSet<String>(Arrays.asList(seenMessageIds.toArray(new String[seenMessageIds.size()])))).apply();
				}
				if (isNew) {
					if ((message instanceof PushMessage)) {
						PushMessage pushMsg = (PushMessage) message;

						// optString with a null fallback returns null only when the key is absent,
						// which separates command messages from normal ones.
						if ((pushMsg.getData() != null) &&
								(pushMsg.getData().optString("chabokCmd", null) != null)) {
							// The command text is split on single spaces. "echo bob hello"
							// publishes "hello" to user bob on channel "default". Any other number
							// of parts, such as "echo" alone or "echo bob hi there", sends "Please
							// enter a text" to the current user.
							String[] bits = pushMsg.getData().optString("chabokCmd", "").split(" ");
							String command = bits[0];
							Logger.info(TAG, "Push Command " + command + ": " + pushMsg.getData());

							switch (command.toLowerCase()) {
								case "echo":
									String echoData = "Please enter a text";
									SecureString echoUser = this.currentUser;
									if (bits.length == 3) {
										echoUser = SecureString.wrap(bits[1]);
										echoData = bits[2];
									}
									try {
										PushMessage echoMsg = new PushMessage();
										echoMsg.setId("push-command-" + System.currentTimeMillis());
										echoMsg.setCreatedAt(System.currentTimeMillis());
										echoMsg.setBody(echoData);
										echoMsg.setChannel("default");
										if ((echoUser != null) && (echoUser.reveal() != null)) {
											echoMsg.setUser(echoUser.reveal());
										}
										publish(echoMsg, new Callback() {
											public void onSuccess(Object res) {
												Logger.debug(TAG, "Command msg published");
											}

											public void onFailure(Throwable exception) {
												Logger.errorWithCause(TAG, "Command msg error ", exception);
											}
										});
									} catch (Exception e) {
										Log.e(TAG, "Error in echo command ", e);
									}

									break;
								// "set-ka-data 240" stores 240 seconds; "set-ka-data 0" or a
								// negative value removes the key so the 180-second default
								// returns. A value that is not a number throws, and the outer
								// catch logs it. The new value applies the next time
								// getKeepAliveSeconds runs.
								case "set-ka-data":
									if (bits.length > 1) {
										short ka = Short.valueOf(bits[1]).shortValue();
										if (ka > 0) {
											Logger.info(TAG, "Set data keep alive " + ka);
											InstallationCallback.getSharedPrefs(this.context).edit().putInt("ka-data", ka).apply();
										} else {
											Logger.info(TAG, "Clear data keep alive " + ka);
											InstallationCallback.getSharedPrefs(this.context).edit().remove("ka-data").apply();
										}
									}
									break;
								// Same as set-ka-data but for the "ka-wifi" key, whose default is
								// 300 seconds.
								case "set-ka-wifi":
									if (bits.length > 1) {
										short ka = Short.valueOf(bits[1]).shortValue();
										if (ka > 0) {
											Logger.info(TAG, "Set wifi keep alive " + ka);
											InstallationCallback.getSharedPrefs(this.context).edit().putInt("ka-wifi", ka).apply();
										} else {
											Logger.info(TAG, "Clear wifi keep alive " + ka);
											InstallationCallback.getSharedPrefs(this.context).edit().remove("ka-wifi").apply();
										}
									}
									break;
								default:
									Logger.warn(TAG, "Unknown Command " + command);
							}

							// Command messages stop here: they are never broadcast or posted.
							return;
						}

						// An expireAt of zero or less means no expiry.
						if ((pushMsg.getExpireAt() > 0L) && (pushMsg.getExpireAt() < System.currentTimeMillis()))
							return;
						if (pushMsg.getBody().startsWith("BIBB")) {
							return;
						}
						// Held messages are written with commit, a synchronous write, so they
						// survive if the process dies before the next start replays them.
						if ((pushMsg.isInApp()) && (AdpPushClient.get().isFreshStart())) {
							this.pendingInAppIds.add(topic.reveal() + "_BAHDRPA_" + messagePayload.reveal());
							getPrefs().edit().putStringSet("pendingInAppMsgs",
									new HashSet<String>(
											Arrays.asList(this.pendingInAppIds.toArray(new String[this.pendingInAppIds.size()]))))
									.commit();
							return;
						}
					}

					dispatchMessage(message, messagePayload.reveal());
					return;
				}
			}

			Logger.error(TAG,
					new StringBuilder().append("Ignore duplicate message(").append(topic)
							.append(", ").append(messagePayload).append(")").toString());

		} catch (Exception e) {
			Logger.errorWithCause(TAG, "Your onMessage encountered an error ", e);
		}
	}


	/**
	 * Only deliveries whose token still holds a message are reported. The payload must parse as a
	 * JSON object, and other payloads are printed and ignored. The PublishDelivered event carries
	 * the parsed payload.
	 */
	private void handlePublishDelivered(IMqttDeliveryToken token) {
		try {


			if (token.getMessage() != null) {

				String deliveredPayload = new String(token.getMessage().getPayload());
				JSONObject payload = new JSONObject(deliveredPayload);
				ChabokCommunicateEvent dataEvent = new ChabokCommunicateEvent(payload, ChabokCommunicateStatus.PublishDelivered);


				this.stateMachine.post(dataEvent);
			}

		} catch (MqttException e) {
			e.printStackTrace();
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Pings on the thread pool. Only a successful ping schedules the next alarm; after a failed
	 * ping no keepalive is rescheduled until a later connect, message arrival or delivery does it.
	 */
	public final class KeepAliveTask extends AsyncTask<Integer, String, Integer> {
		private PushServiceManager service = PushServiceManager.this;

		public KeepAliveTask() {
		}


		@Override
		protected Integer doInBackground(Integer... params) {
			return sendKeepAliveInBackground();
		}

		private Integer sendKeepAliveInBackground() {
			if (PushServiceManager.connection.client == null) {
				Logger.error(PushServiceManager.TAG, "No client connection to send keep alive");
				return 0;
			}

			try {
				Logger.info(PushServiceManager.TAG, "sending keepalive in background");
				PushServiceManager.connection.client.ping();

				Logger.info(PushServiceManager.TAG, "sent keepalive!");

				this.service.scheduleKeepAlive();
			} catch (Exception e) {
				Logger.errorWithCause(PushServiceManager.TAG, e.getMessage(), e);
			}

			return 0;
		}
	}

	/**
	 * The constructor runs on the caller's thread before execution. If a connect is already in
	 * progress, the task cancels itself, so its background work does not run. Otherwise it posts
	 * CONNECTING and sets the flag so concurrent callers see the attempt.
	 */
	public final class ConnectTask extends AsyncTask<Integer, String, Integer> {
		private PushServiceManager service = PushServiceManager.this;


		public ConnectTask() {
			if (PushServiceManager.connection != null) {
				if (PushServiceManager.connection.connecting) {
					Logger.warn(PushServiceManager.TAG, "Connection already in connecting state...");
					cancel(false);
					return;
				}

				PushServiceManager.this.stateMachine.post(ConnectionStatus.CONNECTING);
				PushServiceManager.connection.setConnecting(true);
			} else {
				Logger.warn(PushServiceManager.TAG, "No this.connection to use for connecting...");
			}
		}


		@Override
		protected Integer doInBackground(Integer... params) {
			return connectInBackground();
		}

		/**
		 * Reloads settings, connects and posts CONNECTED, which releases every deferred subscribe
		 * and publish listener, then resubscribes and replays offline publishes. A failure is
		 * classified by its exception text into timeout, refused or general error events. A
		 * backoff retry is scheduled only when online and the error is not an
		 * IllegalStateException from missing ids. The connecting flag is cleared afterwards
		 * whatever the outcome.
		 */
		private Integer connectInBackground() {
			Logger.info(PushServiceManager.TAG, "Trying to connect in background...");
			try {
				this.service.loadSettings();
				PushServiceManager.connection.connectClient();
				Logger.info(PushServiceManager.TAG, "Connected to ADP Chabok " + this.service.getClientId());
				this.service.stateMachine.post(ConnectionStatus.CONNECTED);
				this.service.resubscribeAll();

				this.service.republishOfflineMessages();
			} catch (Exception e) {
				Logger.info(PushServiceManager.TAG, "Connect Exception: " + e.toString());
				if (e.toString().contains("SocketTimeoutException")) {
					Logger.info(PushServiceManager.TAG, "Send timeout event to State Machine: " + e.getMessage());
					this.service.stateMachine.post(ChabokCommunicateStatus.SOCKET_TIMEOUT);
				} else if (e.toString().contains("ECONNREFUSED")) {
					Logger.debug(PushServiceManager.TAG, "Connection refused: " + e.toString());
					this.service.stateMachine.post(ChabokCommunicateStatus.CONNECTION_REFUSED);
				} else {
					this.service.stateMachine.post(ChabokCommunicateStatus.CONNECTION_ERROR);
				}
				if ((this.service.isNetworkConnected()) && (!(e instanceof IllegalStateException))) {
					this.service.scheduleReconnect();
				}
			}
			PushServiceManager.connection.setConnecting(false);

			return 0;
		}
	}

	/**
	 * Owns the Paho client and receives its callbacks for a lost connection, an arriving message
	 * and a completed delivery. Each callback feeds back into the manager's alarms and handlers.
	 */
	public final class ConnectionClient implements MqttCallback {
		KeepAliveMqttClient client;
		private boolean connecting;
		private PushServiceManager service;

		/**
		 * Disconnects with a 5-second quiesce timeout and posts DISCONNECTED only if the client
		 * was connected. It then closes the client in every case. The client reference itself is
		 * kept.
		 */
		public void disconnect() {
			if (this.client == null) {
				Logger.debug(PushServiceManager.TAG, "No existing client to disconnect!");
				return;
			}

			if (this.client.isConnected()) {
				try {
					Logger.debug(PushServiceManager.TAG, "Closing old connection first");
					this.client.disconnect(5000L);
					this.service.stateMachine.post(ConnectionStatus.DISCONNECTED);
					Logger.debug(PushServiceManager.TAG, "Disconnected");
				} catch (Exception e) {
					Logger.errorWithCause(PushServiceManager.TAG, "Disconnect error ", e);
				}
			}

			try {
				this.client.close();
				Logger.debug(PushServiceManager.TAG, "Closed");
			} catch (Exception e) {
				Logger.errorWithCause(PushServiceManager.TAG, "Close error ", e);
			}

		}

		/**
		 * Builds a client right away from the current settings. If getClientId throws because an
		 * id is missing, the error is logged and the client stays null.
		 */
		public ConnectionClient() {
			this.service = PushServiceManager.this;
			try {
				InstallationCallback.isMobileConnected(this.service.context);
				Logger.debug(PushServiceManager.TAG, "Initializing new client");
				this.client = new KeepAliveMqttClient(this.service.getBrokerUrl(), this.service.getClientId().reveal(), null);
			} catch (Exception ex) {
				Logger.info(PushServiceManager.TAG, "Connection initialization error: " + ex.toString());
			}
		}

		/**
		 * Blocks until the broker accepts or the 30-second timeout ends, and any failure
		 * propagates to ConnectTask. Pending alarms are cancelled and any old client is disposed
		 * before a fresh client is built from the current URL and id. The callback is set before
		 * connecting so no early events are missed. cleanSession false asks the broker to keep
		 * this client id's subscriptions and queued messages across reconnects. A successful
		 * connect schedules the keepalive and resets the backoff.
		 */
		public final void connectClient() throws Exception {
			Logger.debug(PushServiceManager.TAG, "Connection.Connect()");
			this.service.cancelKeepAlive();

			this.service.cancelReconnect();

			if (this.client != null) {
				Logger.warn(PushServiceManager.TAG, "We already have an initialized client " + this.client.isConnected());
				disconnect();
			}

			this.client = new KeepAliveMqttClient(this.service.getBrokerUrl(), this.service.getClientId().reveal(), null);

			this.client.setCallback(this);


			MqttConnectOptions options = new MqttConnectOptions();
			options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
			options.setUserName(this.service.brokerUser);
			options.setPassword(this.service.brokerPassword.toCharArray());
			options.setCleanSession(false);
			options.setKeepAliveInterval(this.service.getKeepAliveSeconds());

			options.setConnectionTimeout(30);

			Logger.debug(PushServiceManager.TAG, "New broker client connecting...");
			this.client.connect(options);


			this.service.scheduleKeepAlive();
			this.service.reconnectDelay = 2000L;
		}

		public final boolean isConnectedClient() {
			if (this.client == null)
				return false;
			return this.client.isConnected();
		}

		public final boolean isConnecting() {
			return this.connecting;
		}

		public final void setConnecting(boolean connecting) {
			this.connecting = connecting;
		}


		/**
		 * Clears the connecting flag, posts DISCONNECTED and drops the keepalive alarm and Wi-Fi
		 * lock. It reconnects only when online, the screen is on and no shutdown is under way. In
		 * the other cases the network callback and the screen-on handler start the next attempt.
		 */
		@Override
		public void connectionLost(Throwable cause) {
			Logger.error(PushServiceManager.TAG, "connection lost(ScreenOn=" + PushServiceManager.isScreenOn() + ", isCleanUp=" + this.service.shuttingDown + "): " + cause);
			this.connecting = false;
			this.service.stateMachine.post(ConnectionStatus.DISCONNECTED);
			this.service.cancelKeepAlive();
			if ((this.service.isNetworkConnected()) && (PushServiceManager.isScreenOn()) && (!this.service.shuttingDown)) {
				this.service.reconnect();
			}
		}


		/**
		 * Runs on Paho's callback thread. Incoming traffic shows the link is alive, so the
		 * keepalive alarm is pushed back before the message is handled. The payload bytes are
		 * decoded with the platform default charset, which is UTF-8 on Android.
		 */
		@Override
		public void messageArrived(String topic, MqttMessage message)
				throws Exception {
			SecureString messageTopic = SecureString.wrap(topic);
			SecureString messagePayload = SecureString.wrap(new String(message.getPayload()));
			Logger.info(PushServiceManager.TAG, "Got message on " + messageTopic + ": " + messagePayload + " length=" + message.getPayload().length);

			this.service.scheduleKeepAlive();
			this.service.handleMessage(messageTopic, messagePayload);
		}


		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			// A completed delivery also proves the link is alive, so the keepalive alarm is pushed
			// back here too.
			this.service.scheduleKeepAlive();
			Logger.info(PushServiceManager.TAG, "Publish delivered to server on topic " +
					Arrays.toString(token.getTopics()) + ": " + token.getMessageId());

			this.service.handlePublishDelivered(token);
		}
	}
}

/*
 * Builds and registers an Android notification channel from chained settings, and offers static
 * helpers that convert between Java objects and org.json values. The constructor takes the channel
 * id and a context, and each setter returns the builder. build reads the fields to create the
 * channel, registers it with the notification manager and returns it. toJsonValue recursively
 * turns maps, iterables, arrays and scalars into JSON-ready values, while toMap and fromJsonValue
 * walk a JSONObject back into nested maps and lists.
 */
package com.lorredex.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.O)
public class NotificationChannelBuilder {

	private String channelId;
	private String channelName;
	/**
	 * -1 means no light color was set; build enables lights only for other values.
	 */
	private int lightColor = -1;
	private int importance = NotificationManager.IMPORTANCE_HIGH;
	/**
	 * A raw resource name, or the literal strings "null" or "nil" to make the channel silent.
	 */
	private String sound;
	private Context context;

	public final NotificationChannelBuilder setSound(String sound) {
		this.sound = sound;
		return this;
	}

	public final NotificationChannelBuilder setLightColor(int lightColor) {
		this.lightColor = lightColor;
		return this;
	}

	public final NotificationChannelBuilder setImportance(int importance) {
		this.importance = importance;
		return this;
	}

	public final NotificationChannelBuilder setName(String channelName) {
		this.channelName = channelName;
		return this;
	}

	private NotificationChannelBuilder() {
	}

	public NotificationChannelBuilder(String channelId, Context context) {
		this.context = context;
		this.channelId = channelId;
	}

	@Nullable
	public final NotificationChannel build() {
		NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Capitalises the first character, e.g. "alerts" becomes "Alerts". channelName must
			// therefore be set and non-empty, since substring(0, 1) throws on an empty string and
			// a null name throws NullPointerException.
			String name = channelName.substring(0, 1).toUpperCase() + channelName.substring(1);
			NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
			// Defaults to the device's notification ringtone; it is replaced below only when a
			// matching raw resource exists.
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
			// Inside this branch the API level is at least 26, so the attributes are always built
			// here, with notification usage and sonification content type.
			AudioAttributes audioAttributes =
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
							new AudioAttributes.Builder()
									.setUsage(AudioAttributes.USAGE_NOTIFICATION)
									.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
									.build() : null;
			if (sound != null && InstallationCallback.hasResource(sound, "raw", context)) {
				uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
			}
			if (audioAttributes != null) {
				// A null sound keeps the default ringtone, and "null" or "nil" clears the sound.
				// Any other name uses its resource URI, or the default ringtone when no such
				// resource exists.
				if (sound == null || !(sound.contentEquals("null") || sound.contentEquals("nil"))) {
					notificationChannel.setSound(uri, audioAttributes);
				} else {
					notificationChannel.setSound(null, null);
				}
			}
			if (lightColor != -1) {
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(lightColor);
			}
			// If the system service is unavailable, the channel is still returned but not
			// registered.
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(notificationChannel);
			}
			return notificationChannel;
		} else
			Logger.debug("AdpPushLibrary", "Couldn't create notification channel, because is require api level 26");
		// Reached only below API 26.
		return null;
	}

	/**
	 * Null and JSONObject.NULL become JSONObject.NULL. Maps become JSONObjects with keys passed
	 * through String.valueOf, and iterables and arrays become JSONArrays, each converted element
	 * by element. Booleans, strings and JSONObjects pass through, and anything else becomes its
	 * toString(). For example, a Map with key 1 and a value that is a List of 2 and null yields
	 * {"1":[2,null]}.
	 */
	public static Object toJsonValue(Object object) throws JSONException {
		if (object == null || object == JSONObject.NULL)
			return JSONObject.NULL;
		if (object instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) object;
			JSONObject json = new JSONObject();
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
			}
			return json;
		} else if (object instanceof Iterable) {
			Iterable<?> iterables = (Iterable<?>) object;
			JSONArray json = new JSONArray();
			for (Object value : iterables) {
				json.put(toJsonValue(value));
			}
			return json;
		} else if (object.getClass().isArray()) {
			JSONArray json = new JSONArray();
			int length = Array.getLength(object);
			for (int i = 0; i < length; i++) {
				json.put(toJsonValue(Array.get(object, i)));
			}
			return json;
		} else if (object instanceof Number) {
			// Infinite or NaN numbers throw JSONException; any other number is returned as the
			// same object.
			double value = ((Number) object).doubleValue();
			if (Double.isInfinite(value) || Double.isNaN(value)) {
				throw new JSONException("Numbers cannot be infinite or NaN.");
			}
			return object;
		} else {
			if (object instanceof JSONObject
					|| object instanceof JSONArray
					|| object instanceof Boolean
					|| object instanceof String) {
				return object;
			}
			return object.toString();
		}
	}

	/**
	 * Converts a JSONObject into a HashMap, recursing through fromJsonValue so nested objects
	 * become maps and arrays become lists. A null argument returns null.
	 */
	public static Map<String, Object> toMap(JSONObject object) {
		if (object == null) {
			return null;
		}
		Map<String, Object> map = new HashMap<>();
		if (object != null) {
			Iterator<?> keys = object.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				map.put(key, fromJsonValue(object.opt(key)));
			}
		}
		return map;
	}

	/**
	 * JSONObject.NULL becomes Java null, and objects and arrays are converted recursively; any
	 * other value is returned as is. For example, [1,{"a":null}] yields a list holding 1 and a map
	 * with "a" mapped to null.
	 */
	private static Object fromJsonValue(Object json) {
		if (json == JSONObject.NULL) {
			return null;
		}
		if (json instanceof JSONObject) {
			return toMap((JSONObject) json);
		}
		if (json instanceof JSONArray) {
			if (json == null) {
				return null;
			}
			List<Object> list = new ArrayList<>();
			if (json != null) {
				for (int i = 0; i < ((JSONArray) json).length(); i++) {
					list.add(fromJsonValue(((JSONArray) json).opt(i)));
				}
			}
			return list;
		}
		return json;
	}

}

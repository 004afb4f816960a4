/*
 * Persists queued event payloads, influence data and topic subscriptions in the client's shared
 * preferences, encrypting the payload and influence JSON through ValueCipher. storeEvent appends
 * events. markDirtyEvents returns copies of the events not already dirty and flags every stored
 * event dirty for one minute, while discardDirtyEvents keeps only events that are not dirty and
 * clearDirtyFlags makes all events clean again. Each of these loads, edits and rewrites the whole
 * encrypted array. A set of pending ids and a direct-mode flag live only in memory.
 */
package com.lorredex.push;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PushStorage {

	private static final String	 CHK_HAS_DATA			= "CHK_HAS_DATA";
	private static final String	 CHK_EVENT_PAYLOADS		= "CHK_EVENT_PAYLOADS";
	private static final String	 CHK_INFLUENCE			= "CHK_INFLUENCE";
	private static final String	 CHK_CHANNEL_SUBS		= "CHK_CHANNEL_SUBS";

	/**
	 * Cached copy of the has-data flag; the preference value replaces it whenever it is read.
	 */
	private static boolean		 hasStoredData			= false;
	private static boolean		 directMode				= false;
	/**
	 * Held in memory only and never written to preferences.
	 */
	private static Set<String>	 pendingIds				= new HashSet<>();

	static boolean hasStoredData() {
		// Falls back to the cached value when the preference has never been written.
		hasStoredData = AdpPushClient.get().getSharedPreferences().getBoolean(CHK_HAS_DATA, hasStoredData);
		return hasStoredData;
	}

	private static void setHasStoredData(boolean hasData) {
		hasStoredData = hasData;
		AdpPushClient.get().getSharedPreferences().edit().putBoolean(CHK_HAS_DATA, hasStoredData).apply();
	}

	static boolean storeEvent(JSONObject json) {
		if (json == null) {
			return false;
		}
		Logger.debug(Logger.logTag, "---- Store data to storage. json  " + SecureString.wrap(json.toString()));
		try {
			JSONArray data = loadPayloads();
			if (data == null) {
				data = new JSONArray();
			}
			// New events start clean, so the next markDirtyEvents call includes them.
			json.put("dirty", false);
			data.put(json);
			// The whole array of old and new events is re-encrypted and written back; apply()
			// saves asynchronously.
			AdpPushClient.get().getSharedPreferences().edit().putString(CHK_EVENT_PAYLOADS, ValueCipher.encrypt(AdpPushClient.get().getContext(), data.toString())).apply();
			setHasStoredData(true);
			return true;
		} catch (Exception e) {
			// Any exception is printed and reported as false.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null when nothing is stored or when the decrypted text is not a JSON array.
	 */
	private static JSONArray loadPayloads() {
		String jsonStr = AdpPushClient.get().getSharedPreferences().getString(CHK_EVENT_PAYLOADS, null);
		if (jsonStr != null) {
			jsonStr = ValueCipher.decrypt(AdpPushClient.get().getContext(), jsonStr);
			try {
				return new JSONArray(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Resets every event to not dirty, so the next markDirtyEvents call returns all of them. Old
	 * dirtyExpire values stay, but isDirty consults them only when dirty is true.
	 */
	static void clearDirtyFlags() {
		JSONArray allData = loadPayloads();
		if (allData == null)
			return;
		for (int i = 0; i < allData.length(); i++) {
			try {
				JSONObject data = allData.getJSONObject(i);
				data.put("dirty", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		AdpPushClient.get().getSharedPreferences().edit().putString(CHK_EVENT_PAYLOADS, ValueCipher.encrypt(AdpPushClient.get().getContext(), allData.toString())).apply();
	}

	/**
	 * Returns copies of the events that are not currently dirty, with the dirty key removed, and
	 * marks every stored event dirty. Events that are already dirty and unexpired are left out of
	 * the result but get their expiry pushed forward. Returns null when nothing is stored.
	 */
	static JSONArray markDirtyEvents() {
		JSONArray allData = loadPayloads();
		JSONArray dirtyData = new JSONArray();

		if (allData == null)
			return null;
		for (int i = 0; i < allData.length(); i++) {
			try {
				JSONObject data = allData.getJSONObject(i);
				if (!isDirty(data)) {
					JSONObject copyData = new JSONObject(data.toString());
					copyData.remove("dirty");
					dirtyData.put(copyData);
				}
				data.put("dirty", true);
				// The expiry is 60,000 ms ahead: an event marked at time t counts as dirty until t
				// + 60000.
				data.put("dirtyExpire", System.currentTimeMillis() + 1 * 60 * 1000);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		AdpPushClient.get().getSharedPreferences().edit().putString(CHK_EVENT_PAYLOADS, ValueCipher.encrypt(AdpPushClient.get().getContext(), allData.toString())).apply();
		Logger.debug(AdpPushClient.TAG, "========= dirtyData = " + SecureString.wrap(dirtyData.toString()) + "\n allData = " + SecureString.wrap(allData.toString()));
		return dirtyData;
	}

	/**
	 * An event is dirty when its dirty flag is true and its dirtyExpire, if present, is not yet
	 * past. getBoolean throws if the dirty key is missing, and the calling loops then skip that
	 * element.
	 */
	private static boolean isDirty(JSONObject data) throws JSONException {
		boolean isDirty = data.getBoolean("dirty");
		if (data.has("dirtyExpire")) {
			Date expire = new Date(data.getLong("dirtyExpire"));
			if (expire.before(new Date()))
				isDirty = false;
		}
		return isDirty;
	}

	/**
	 * Keeps only events that are not dirty. When none remain, or nothing was stored, the payload
	 * key is removed and the has-data flag is cleared.
	 */
	static void discardDirtyEvents() {
		JSONArray notSentData = getCleanEvents();
		if (notSentData == null || notSentData.length() == 0) {
			setHasStoredData(false);
			AdpPushClient.get().getSharedPreferences().edit().remove(CHK_EVENT_PAYLOADS).apply();
		} else {
			AdpPushClient.get().getSharedPreferences().edit().putString(CHK_EVENT_PAYLOADS, ValueCipher.encrypt(AdpPushClient.get().getContext(), notSentData.toString())).apply();
		}
		Logger.debug(Logger.logTag, "---- Clear dirty event data from storage.");
	}

	/**
	 * Returns null when nothing is stored; elements that cannot be read as events are left out.
	 */
	private static JSONArray getCleanEvents() {
		JSONArray allData = loadPayloads();

		JSONArray notSentData = new JSONArray();
		if (allData == null)
			return null;
		for (int i = 0; i < allData.length(); i++) {
			try {
				JSONObject data = allData.getJSONObject(i);
				if (!isDirty(data)) {
					notSentData.put(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return notSentData;
	}

	static void addPendingId(String pendingId) {
		pendingIds.add(pendingId);
	}

	/**
	 * Returns true only if the id was present, removing it. Because the set collapses duplicates,
	 * adding an id twice still allows only one successful consume.
	 */
	static boolean consumePendingId(String pendingId) {
		if (pendingIds.contains(pendingId)) {
			pendingIds.remove(pendingId);
			return true;
		}
		return false;
	}

	/**
	 * The expiry lies 43,200,000 ms ahead. The passed object is modified in place, and any earlier
	 * influence data is overwritten.
	 */
	static void saveInfluenceData(JSONObject influenceData) {
		// Set 12 hour ttl for influence data
		long timeout = System.currentTimeMillis() + (12 * 60 * 60 * 1000);
		try {
			influenceData.put("expire", timeout);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = ValueCipher.encrypt(AdpPushClient.get().getContext(), influenceData.toString());
		AdpPushClient.get().getSharedPreferences().edit().putString(CHK_INFLUENCE, data).apply();
	}

	/**
	 * Returns null when nothing is stored, when the data has expired (the entry is then deleted)
	 * or when the JSON cannot be parsed. The expire key is stripped from the returned object.
	 */
	static JSONObject loadInfluenceData() {
		String  jsonStr = AdpPushClient.get().getSharedPreferences().getString(CHK_INFLUENCE, null);
		if (jsonStr == null) {
			return null;
		}
		jsonStr = ValueCipher.decrypt(AdpPushClient.get().getContext(), jsonStr);
		try {
			JSONObject data = new JSONObject(jsonStr);
			if (data.has("expire")) {
				Date date = new Date(data.getLong("expire"));
				if (date.before(new Date())) {
					AdpPushClient.get().getSharedPreferences().edit().remove(CHK_INFLUENCE).apply();
					return null;
				}
				data.remove("expire");
			}
			return data;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Keeps the set of Firebase topics the device is subscribed to: adds the topic, or drops it
	 * when removed.
	 */
	static void storeChannelSubscriptions(boolean removed, String topic) {
		// Copied into a new set because the set returned by getStringSet must not be modified; the
		// copy is then written back whole.
		Set<String> topics = new HashSet<>(AdpPushClient.get().getSharedPreferences().getStringSet(CHK_CHANNEL_SUBS, new HashSet<String>()));
		if (removed) {
			topics.remove(topic);
		} else {
			topics.add(topic);
		}
		AdpPushClient.get().getSharedPreferences().edit().putStringSet(CHK_CHANNEL_SUBS, topics).apply();
	}

	/**
	 * An in-memory flag that starts false in each new process.
	 */
	static void enableDirectMode(boolean enable) {
		directMode = enable;
	}

	static boolean isDirectMode() {
		return directMode;
	}

}

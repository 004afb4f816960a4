/*
 * Describes one notification to show: its id, title, text, badge, sound, extras, and optional
 * topic and track id. Constructors build it either from raw fields, with extras given as a Map or
 * a Bundle, or from a PushMessage, whose title and text are chosen with fallbacks. Alert defaults
 * to true and, like sound, topic and track id, can be changed later through setters.
 */
package com.lorredex.push;

import android.os.Bundle;

import java.util.Map;

public class ChabokNotification {

	private String id;
	private String title;
	private String text;
	private int badge;
	private PushMessage message;
	private Bundle extras;
	private String sound;
	private boolean alert = true;
	private String topicName;
	private String trackId;

	public ChabokNotification(String id, String alertTitle, String alertText, int badge) {
		this.id = id;
		this.title = alertTitle;
		this.badge = badge;
		this.text = alertText;
	}

	/**
	 * The sound is read from the "sound" key and also stays in the converted Bundle; null extras
	 * leave both sound and extras null.
	 */
	public ChabokNotification(String id, String alertTitle, String alertText, int badge, Map<String, String> extras) {
		this.id = id;
		this.title= alertTitle;
		this.badge = badge;
		this.text = alertText;
		if (extras != null){
			this.sound = extras.get("sound");
		}
		this.extras = mapToBundle(extras);
	}

	public ChabokNotification(String id, String alertTitle, String alertText, int badge, Bundle extras) {
		this.id = id;
		this.title= alertTitle;
		this.badge = badge;
		this.text = alertText;
		if (extras != null){
			this.sound = extras.getString("sound");
		}
		// The given Bundle reference is stored rather than copied, so later changes to it show
		// through getExtras.
		this.extras = extras;
	}

	/**
	 * Only this constructor sets message, and it leaves extras null.
	 */
	public ChabokNotification(PushMessage message, int badge) {
		this.message = message;
		this.id = message.getId();
		this.title = message.getAlertTitle();
		// With no alert title, the alert text is used as the title.
		if (this.title == null){
			this.title = message.getAlertText();
		}
		this.text = message.getBody();
		// Text starts as the body and is replaced by the alert text only when that is non-blank;
		// an alert text of "  " keeps the body.
		if (message.getAlertText()!=null && !message.getAlertText().trim().equalsIgnoreCase(""))
		{
			this.text = message.getAlertText();
		}
		this.badge = badge;
		if (message.getSound() != null){
			this.sound = message.getSound();
		}
	}

	/**
	 * Entries with null values are dropped, because only non-null values are copied into the
	 * Bundle.
	 */
	private Bundle mapToBundle(Map<String, String> extras){
		if (extras == null) return null;
		Bundle bundle = new Bundle();

		for (Map.Entry<String, String> entry : extras.entrySet()) {
			if (entry.getValue() != null)
				bundle.putString(entry.getKey(), entry.getValue());
		}

		return bundle;
	}

	public String getId(){
		return id;
	}

	public String getText(){
		return text;
	}

	public int getBadge(){
		return badge;
	}

	public String getTitle(){
		return title;
	}

	public PushMessage getMessage(){
		return message;
	}

	public Bundle getExtras(){
		return extras;
	}

	public String getSound(){
		return sound;
	}

	public void setSound(String sound){
		this.sound = sound;
	}

	public boolean isAlert() {
		return alert;
	}

	public void setAlert(boolean alert) {
		this.alert = alert;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

}

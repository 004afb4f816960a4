/*
 * Wraps a point in time as epoch milliseconds that can be passed in a Parcel. Each constructor
 * falls back to the current time for unusable input: a null Date or Calendar, or a millisecond
 * count that is not positive. The parcel holds just that one long, written by writeToParcel and
 * read back by the Parcel constructor through CREATOR.
 */
package com.lorredex.push;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class Datetime implements Parcelable {
	private long timeMillis;

	public Datetime(){
		this.timeMillis = now();
	}

	public Datetime(long timeMillis){
		// Zero counts as unusable too, so new Datetime(0) and new Datetime(-5) both record the
		// current time rather than the epoch.
		if (timeMillis <= 0){
			this.timeMillis = now();
			return;
		}
		this.timeMillis = timeMillis;
	}

	public Datetime(Date date){
		if (date == null){
			this.timeMillis = now();
			return;
		}
		this.timeMillis = date.getTime();
	}

	public Datetime(Calendar calendar){
		if (calendar == null){
			this.timeMillis = now();
			return;
		}
		this.timeMillis = calendar.getTimeInMillis();
	}

	/**
	 * Reads the single long written by writeToParcel back as is, without the non-positive check.
	 */
	protected Datetime(Parcel in) {
		this.timeMillis = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.timeMillis);
	}

	public long getTime(){
		return this.timeMillis;
	}

	public Date getDate(){
		return new Date(this.timeMillis);
	}

	public static long now(){
		return System.currentTimeMillis();
	}

	public static final Parcelable.Creator<Datetime> CREATOR = new Parcelable.Creator<Datetime>() {
		@Override
		public Datetime createFromParcel(Parcel in) {
			return new Datetime(in);
		}

		@Override
		public Datetime[] newArray(int size) {
			return new Datetime[size];
		}
	};
}

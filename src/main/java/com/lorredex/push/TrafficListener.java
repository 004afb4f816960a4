/*
 * Callback that receives a source label and two byte counts, byteTXD and byteRXD.
 */
package com.lorredex.push;

public interface TrafficListener {
	void onTrafficUpdate(String source, long byteTXD, long byteRXD);
}

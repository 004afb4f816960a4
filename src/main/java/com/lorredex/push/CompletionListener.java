/*
 * Callback with no arguments that signals an operation has finished.
 */
package com.lorredex.push;

public interface CompletionListener {

	void onCompleted();
}

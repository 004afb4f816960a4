/*
 * Turns an asynchronous service bind into a blocking wait. The connection callback hands the
 * binder to a one-slot queue, and a single call to awaitBinder waits up to the timeout to take it.
 */
package com.lorredex.push;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class BlockingServiceConnection implements ServiceConnection {
    private boolean alreadyCalled = false;
    private final LinkedBlockingQueue<IBinder> binderQueue;
    private long timeoutMillis;

    public BlockingServiceConnection(long timeoutMilliSec) {
        // With capacity one, only one binder is held at a time; put blocks if a second arrives
        // before the first is taken.
        this.binderQueue = new LinkedBlockingQueue<>(1);
        this.timeoutMillis = timeoutMilliSec;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        try {
            this.binderQueue.put(iBinder);
        } catch (InterruptedException e) {
        }
    }

    public final void onServiceDisconnected(ComponentName componentName) {
    }

    public final IBinder awaitBinder() throws InterruptedException {
        // Single use: a second call throws IllegalStateException. Returns null if no binder
        // arrives within timeoutMillis.
        if (this.alreadyCalled) {
            throw new IllegalStateException();
        }
        this.alreadyCalled = true;
        return this.binderQueue.poll(this.timeoutMillis, TimeUnit.MILLISECONDS);
    }
}

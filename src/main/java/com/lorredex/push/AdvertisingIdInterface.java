package com.lorredex.push;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the advertising-id service bound in InstallationCallback.getGooglePlayInfo:
 * each call is one Parcel transaction on the service's binder.
 */
final class AdvertisingIdInterface {
    /**
     * Written as the interface token of every request; the service checks it on each call.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * Transaction codes must match the service's method order; the first call code is 1.
     */
    private static final int GET_ID = 1;
    private static final int IS_LIMIT_AD_TRACKING_ENABLED = 2;

    private final IBinder binder;

    AdvertisingIdInterface(IBinder binder) {
        this.binder = binder;
    }

    String getId() throws RemoteException {
        Parcel reply = transact(GET_ID, obtainRequest());
        try {
            return reply.readString();
        } finally {
            reply.recycle();
        }
    }

    /**
     * @param defaultValue what the service answers when it cannot tell
     */
    boolean isLimitAdTrackingEnabled(boolean defaultValue) throws RemoteException {
        Parcel request = obtainRequest();
        // The boolean is written as an int, 1 or 0.
        request.writeInt(defaultValue ? 1 : 0);
        Parcel reply = transact(IS_LIMIT_AD_TRACKING_ENABLED, request);
        try {
            // Any nonzero reply counts as true.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
        }
    }

    private static Parcel obtainRequest() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(DESCRIPTOR);
        return request;
    }

    /**
     * Sends the request (recycled here) and returns the reply, after rethrowing an exception the
     * service wrote into it.
     */
    private Parcel transact(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make this a blocking call: the calling thread waits for the reply.
            binder.transact(code, request, reply, 0);
            // Throws when the service wrote an exception into the reply.
            reply.readException();
            return reply;
        } finally {
            // The request is recycled even when the call fails, so callers must not reuse it.
            request.recycle();
        }
    }
}

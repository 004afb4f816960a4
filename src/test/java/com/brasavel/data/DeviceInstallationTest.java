/*
 * Checks that saving a device installation stores the id the back end assigns, and that a later
 * save keeps that id. It also checks that once the back end is cleared, the next save ends with a
 * different id. Saves finish asynchronously, so the helper polls the stored id and the back end's
 * copy until both agree.
 */
package com.brasavel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.Callable;

import backend.BackEnd;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInstallationTest {

    @Test
    public void saveStoresTheIdUpdatesItAndStartsOverAfterA404() throws Exception {
        // The adapter is given the same key the back end was started with, as its access token.
        BackEnd.start("demo", "demo-api-key", "demo-user", "demo-password");
        NoBackupPreferences adapter = new NoBackupPreferences(RuntimeEnvironment.getApplication(), "https://dev.push.example:443/api/");
        adapter.saveAccessToken("demo-api-key");

        String first = save(adapter, 1);
        assertEquals(first, save(adapter, 2));
        assertEquals(Collections.singleton(first), BackEnd.installationIds());

        // Clearing the back end leaves the device holding an id the server no longer has, so the
        // next save must come back with another.
        BackEnd.reset();
        String second = save(adapter, 3);
        assertNotEquals(first, second);
    }

    /** Saves with this launchCount and returns the stored id once its installation on the back end has it. */
    private static String save(final NoBackupPreferences adapter, final int launchCount) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        new DeviceInstallation(context, adapter).saveInstallation(
                Collections.singletonMap("launchCount", launchCount), null, params -> params);
        // A one-element array lets the polling lambda hand the last id it read back to this
        // method.
        final Object[] id = new Object[1];
        await(() -> {
            id[0] = new DeviceInstallation(context, adapter).getInstallationId();
            JSONObject saved = id[0] == null ? null : BackEnd.installation((String) id[0]);
            return saved != null && saved.optInt("launchCount") == launchCount;
        });
        return (String) id[0];
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls for up to 20 seconds in nanoTime units. Each round drains the main looper so
        // posted callbacks run, then sleeps 50 ms.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}

/*
 * Tests the push library's registration flows under Robolectric against the in-memory back end
 * from the backend package. Each test resets the library and back end through TestApp, brings an
 * activity to the foreground and then polls with TestApp.await, because registration and the
 * requests after it finish on other threads. The assertions then read what BackEnd kept: the saved
 * installation, its token fields or the kept events. The helpers host a Play Store install
 * referrer service, link a deep link to the new installation once it registers, and run the
 * deprecated init-and-login set-up.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.lorredex.push.example.ExampleActivity;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackEnd;
import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void foregroundSavesTheGuestInstallationAndStartsPushService() throws Exception {
        // TestApp.start clears the library's static singletons and the back end's state, so the
        // test begins with no installation.
        AdpPushClient client = TestApp.start();
        // setup drives the activity through create, start and resume, which puts the app in the
        // foreground.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        TestApp.await(client::isRegistered);

        // BackEnd.installation returns a copy of the saved JSON, or null for an unknown id.
        JSONObject saved = BackEnd.installation(client.getInstallationId());
        assertEquals(client.getUserId(), saved.getString("userId"));
        assertTrue(saved.getBoolean("isGuest"));
        // One START as the app comes to the foreground, one from the registration (on its own thread).
        TestApp.await(() -> {
            // The list of started services can change on the registration thread while it is
            // streamed; a ConcurrentModificationException counts as not yet, so await polls again.
            try {
                // The count must be exactly 2, so a third START keeps the condition false until
                // await's 20-second limit fails the test.
                return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                        .filter(intent -> "START".equals(intent.getAction())).count() == 2;
            } catch (ConcurrentModificationException e) {
                return false;
            }
        });
    }

    @Test
    public void deprecatedInitAndLoginRegisterTheUserAndCallBack() throws Exception {
        // The result is the value that reached the login callback's onSuccess.
        assertEquals("user-1", initLoginAndForeground("demo-api-key"));
        assertEquals("user-1", BackEnd.installation(AdpPushClient.get().getInstallationId()).getString("userId"));
    }

    @Test
    public void aRefusedRegistrationReachesTheLoginCallback() throws Exception {
        // TestApp.prepare starts the back end with demo-api-key, and BackEnd answers 401 to any
        // other Authorization value, so the outcome here is the Throwable given to onFailure.
        Object outcome = initLoginAndForeground("wrong-api-key");
        assertEquals(401, ((HttpResponseException) outcome).getStatusCode());
        assertNull(AdpPushClient.get().getInstallationId());
    }

    @Test
    public void deferredDeepLinkAndInstallReferrerOfANewInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set up before TestApp.start, so any bind the library makes while starting resolves to
        // this service.
        hostInstallReferrer(app, "utm_source=promo", 1111L, 2222L);
        AdpPushClient client = TestApp.start();
        // Listeners may be called from other threads while this thread checks the size, so the
        // list must be safe to read concurrently.
        final List<Object> received = new CopyOnWriteArrayList<Object>();
        client.setOnDeeplinkResponseListener(link -> {
            received.add(link);
            return false;
        });
        client.setDeferredDataListener(new DeferredDataListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri link) {
                received.add(link);
                return false;
            }

            @Override
            public void onReferralReceived(String label) {
                received.add(label);
            }
        });
        client.addListener(new AttributeDeepLinkOnRegistration());
        // Waits until a service connection is bound before the activity comes to the foreground.
        TestApp.await(() -> !shadowOf(app).getBoundServiceConnections().isEmpty());
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // Three entries: the link once for each of the two listeners, and the label spring once.
        TestApp.await(() -> received.size() == 3);
        Uri link = Uri.parse("app://promo/1");
        assertEquals(Arrays.asList(link, link, "spring"), received);

        JSONObject saved = BackEnd.installation(client.getInstallationId());
        // These are the three values from hostInstallReferrer's bundle, under the installation's
        // own field names.
        assertEquals("utm_source=promo", saved.getString("referrer"));
        assertEquals(1111L, saved.getLong("refClickTs"));
        assertEquals(2222L, saved.getLong("refBeginTs"));

        client.appWillOpenUrl(Uri.parse("app://opened/2"));
        // BackEnd keeps events from REST events requests and from MQTT track and clientEvent
        // messages, so the opened link is found whichever way it was sent.
        TestApp.await(() -> BackEnd.events().stream()
                .anyMatch(event -> "app://opened/2".equals(event.optString("deepLinkUrl"))));
    }

    @Test
    public void theTokenErrorIsSavedAndANewTokenGoesOut() throws Exception {
        // TestApp.register returns only after isRegistered is true.
        AdpPushClient client = TestApp.register();
        final String id = client.getInstallationId();
        JSONObject saved = BackEnd.installation(id);
        // BackEnd's updateDeviceToken route stores deviceToken, tokenStatus and tokenError as
        // sent, so these check the library's own report of the failed token.
        assertEquals("---", saved.getString("deviceToken"));
        assertEquals("ERR", saved.getString("tokenStatus"));
        assertEquals(201, saved.getJSONObject("tokenErr").getInt("code"));
        assertEquals("MISSING_INSTANCEID_SERVICE", saved.getJSONObject("tokenErr").getString("message"));

        Robolectric.setupService(ChabokFirebaseMessaging.class).onNewToken("fcm-token-2");
        // optString gives an empty string while the field is missing, so the loop keeps polling
        // instead of throwing.
        TestApp.await(() -> "fcm-token-2".equals(BackEnd.installation(id).optString("deviceToken")));
    }

    /** Plays the back end matching a new install to a clicked link as the installation is saved. */
    public static class AttributeDeepLinkOnRegistration {
        public void onEvent(AppState state) {
            if (state == AppState.REGISTERED) {
                BackEnd.attributeDeepLink(AdpPushClient.get().getInstallationId(), "app://promo/1", "spring");
            }
        }
    }

    /** The deprecated set-up: init, login with a callback, the app to the foreground and back. */
    private static Object initLoginAndForeground(String apiKey) throws Exception {
        // Unlike TestApp.start, this leaves out configureEnvironment, so only the deprecated init
        // below sets the client up.
        Application app = TestApp.prepare();
        final AdpPushClient client = AdpPushClient.init(app, ExampleActivity.class, "demo", apiKey,
                TestApp.USER, TestApp.PASSWORD);
        final ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class);
        // TestApp.outcome waits until the callback passed to login is called, then returns its
        // value, or the Throwable on failure.
        Object outcome = TestApp.outcome(callback -> {
            activity.setup(); // in the foreground before login
            client.login("user-1", callback);
        });
        // In the background a failed registration's retry stays idle.
        activity.pause().stop();
        // The helper returns only once the client reports the background.
        TestApp.await(() -> !client.isForeground());
        return outcome;
    }

    /** Plays the Play Store's install referrer service, which InstallReferrerClient binds to. */
    private static void hostInstallReferrer(Application app, final String referrer, final long clickTs, final long beginTs)
            throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        // Installing the package first lets the package manager know the app that owns the
        // referrer service.
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        // The intent filter carries the bind action, so an intent for that action resolves to this
        // service.
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // A bindService call for this component connects to the stub below.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle getInstallReferrer(Bundle request) {
                Bundle details = new Bundle();
                // The bundle uses the keys an install referrer service returns; the test later
                // expects these values on the installation as referrer, refClickTs and refBeginTs.
                details.putString("install_referrer", referrer);
                details.putLong("referrer_click_timestamp_seconds", clickTs);
                details.putLong("install_begin_timestamp_seconds", beginTs);
                return details;
            }
        });
    }
}

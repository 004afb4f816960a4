/*
 * Exercises the account side of the client against the local back end: logging in and out under
 * one installation, changing user attributes and tags, and verification codes. Each test registers
 * or starts the client through TestApp, calls the public API, and then polls the back end with
 * TestApp.await until the expected state shows.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lorredex.push.example.ExampleActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import backend.BackEnd;
import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void loginFormsSwitchTheUserOfTheInstallationAndLogoutReturnsToAGuest() throws Exception {
        final AdpPushClient client = TestApp.register();
        // The installation id and guest user id are taken before any login, so later checks can
        // show that the id stays the same and who the previous user was.
        final String id = client.getInstallationId(), guest = client.getUserId();
        assertFalse(client.isLoggedIn());

        // The callback form of login; TestApp.outcome returns what the callback reported, here the
        // new user id.
        assertEquals("alice", TestApp.outcome(callback -> client.login("alice", callback)));
        assertEquals("alice", BackEnd.installation(id).getString("userId"));
        // getReregisteredFrom holds the user before the last login: first the guest, then alice
        // once bob logs in.
        assertEquals(guest, client.getReregisteredFrom().reveal());
        assertTrue(client.isLoggedIn());

        // The remaining overloads each switch user and carry one extra item: tags, user
        // attributes, an event name with data, then a user hash. Each is checked on the back end
        // by polling.
        client.login("bob", new String[]{"vip"});
        TestApp.await(() -> BackEnd.tags("bob").contains("vip"));
        assertEquals("alice", client.getReregisteredFrom().reveal());

        client.login("carol", new HashMap<String, Object>(Collections.singletonMap("plan", "gold")));
        TestApp.await(() -> "gold".equals(userInfo(id).optString("plan")));

        client.login("dave", "signedIn", new JSONObject().put("via", "test"));
        TestApp.await(() -> BackEnd.events().toString().contains("signedIn"));

        client.login("erin", "erin-hash");
        TestApp.await(() -> "erin-hash".equals(BackEnd.installation(id).optString("userHash")));
        assertEquals("erin", BackEnd.installation(id).getString("userId"));

        client.logout();
        // Logout turns the same installation back into a guest under the client's current user id,
        // and the back end still knows exactly one installation.
        TestApp.await(() -> BackEnd.installation(id).getBoolean("isGuest"));
        assertEquals(client.getUserId(), BackEnd.installation(id).getString("userId"));
        assertFalse(client.isLoggedIn());
        assertEquals(Collections.singleton(id), BackEnd.installationIds());
    }

    @Test
    public void userAttributesChangeOnTheBackEndAndComeBack() throws Exception {
        final AdpPushClient client = TestApp.start();
        // Before registration a change waits for the next installation update.
        client.decrementUserAttribute(new HashMap<String, Double>(Collections.singletonMap("credit", 5.0)));
        Robolectric.buildActivity(ExampleActivity.class).setup();
        TestApp.await(client::isRegistered);
        final String id = client.getInstallationId();
        // Updating notification settings sends an installation update that carries the pending
        // decrement, so credit, starting from nothing, reaches -5.
        client.updateNotificationSettings("default", "", true);
        TestApp.await(() -> userInfo(id).optDouble("credit") == -5);
        assertEquals(Collections.singleton(id), BackEnd.installationIds());

        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("plan", "gold");
        attributes.put("visits", 1);
        client.setUserAttributes(attributes);
        Bundle bundle = new Bundle();
        bundle.putString("city", "Oslo");
        client.setUserAttributes(bundle);
        client.addToUserAttributeArray("colors", new String[]{"red", "blue", "green"});
        // Polls until every key from the map, Bundle and array setter forms has arrived.
        TestApp.await(() -> userInfo(id).has("plan") && userInfo(id).has("city")
                && userInfo(id).has("visits") && userInfo(id).has("colors"));

        // Worked through: visits goes 1, +1 to 2, +3 to 5, +1 to 6, -1 to 5, -2 to 3, -1 to 2.
        // logins goes +1 to 1, +2 to 3, -1 to 2. colors goes red, blue, green, adds black, then
        // drops blue and green, leaving 2 entries.
        client.incrementUserAttribute("visits");
        client.incrementUserAttribute("visits", 3);
        client.incrementUserAttribute(new ArrayList<String>(Arrays.asList("visits", "logins")));
        client.incrementUserAttribute(new HashMap<String, Double>(Collections.singletonMap("logins", 2.0)));
        client.decrementUserAttribute("visits");
        client.decrementUserAttribute("visits", 2);
        client.decrementUserAttribute(new ArrayList<String>(Collections.singletonList("visits")));
        client.decrementUserAttribute(new HashMap<String, Double>(Collections.singletonMap("logins", 1.0)));
        client.unsetUserAttribute("city");
        client.unsetUserAttributes(new String[]{"plan"});
        client.addToUserAttributeArray("colors", "black");
        client.removeFromUserAttributeArray("colors", new String[]{"blue", "green"});
        TestApp.await(() -> userInfo(id).optDouble("visits") == 2 && userInfo(id).optDouble("logins") == 2
                && !userInfo(id).has("city") && !userInfo(id).has("plan")
                && userInfo(id).getJSONArray("colors").length() == 2);

        // Removing black leaves only red. getUserAttributes returns arrays as lists, and the unset
        // city and plan no longer appear while credit stays.
        client.removeFromUserAttributeArray("colors", "black");
        TestApp.await(() -> Collections.singletonList("red").equals(client.getUserAttributes().get("colors")));
        assertEquals(new HashSet<String>(Arrays.asList("credit", "visits", "logins", "colors")),
                client.getUserAttributes().keySet());
    }

    @Test
    public void tagsAreAddedAndRemovedForTheUser() throws Exception {
        // Tags are looked up on the back end by user id, not by installation.
        AdpPushClient client = TestApp.register();
        final String user = client.getUserId();
        client.addTag("a", null);
        client.addTag(new String[]{"b", "c"}, null);
        TestApp.await(() -> BackEnd.tags(user).equals(new HashSet<String>(Arrays.asList("a", "b", "c"))));
        client.removeTag("a", null);
        client.removeTag(new String[]{"b"}, null);
        TestApp.await(() -> BackEnd.tags(user).equals(Collections.singleton("c")));
    }

    @Test
    public void onlyTheRequestedCodeVerifiesTheUser() throws Exception {
        final AdpPushClient client = TestApp.start();
        TestApp.outcome(callback -> client.requestVerificationCode("alice", callback));
        // The code issued for alice is read from the back end so the test can send it back.
        String code = BackEnd.verificationCode("alice");
        Object wrong = TestApp.outcome(callback -> client.verifyUserCode("alice", "wrong", callback));
        // A wrong code fails through the callback with an HttpResponseException carrying status
        // 400.
        assertEquals(400, ((HttpResponseException) wrong).getStatusCode());
        assertFalse(TestApp.outcome(callback -> client.verifyUserCode("alice", code, callback)) instanceof Throwable);

        // The overload that names a channel, here sms, also issues a code.
        TestApp.outcome(callback -> client.requestVerificationCode("bob", "sms", callback));
        assertTrue(BackEnd.verificationCode("bob") != null);
    }

    /**
     * Returns an empty object when the installation has no userInfo yet, so the polling checks can
     * call has and opt without null checks.
     */
    private static JSONObject userInfo(String installationId) {
        JSONObject userInfo = BackEnd.installation(installationId).optJSONObject("userInfo");
        return userInfo == null ? new JSONObject() : userInfo;
    }
}

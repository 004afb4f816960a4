/*
 * Checks that starting the client stores the app id, user name, password and access token. Each
 * value is read back through the context, and the token comes from a preferences file named after
 * NoBackupPreferences.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdpPushClientTest {

    @Test
    public void configureEnvironmentReadsTheAppConfigStrings() throws Exception {
        AdpPushClient client = TestApp.start();
        assertEquals("demo", client.getAppId());
        android.content.Context context = AdpPushClient.getContext();
        assertEquals("demo", InstallationCallback.getStoredAppId(context));
        assertEquals(TestApp.USER, InstallationCallback.getStoredUsername(context));
        assertEquals(TestApp.PASSWORD, InstallationCallback.getStoredPassword(context));
        assertEquals("demo-api-key", context.getSharedPreferences(
                com.brasavel.data.NoBackupPreferences.class.getCanonicalName(), 0).getString("accessToken", null));
    }
}

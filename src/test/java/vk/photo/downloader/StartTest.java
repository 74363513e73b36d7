/*
 * Launches the app as the manifest's launcher through Host and checks three things: the
 * Application class is App, the first screen is LoginActivity with its login button, and a session
 * lookup is logged under the app's log tag.
 */
package vk.photo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import vk.photo.downloader.activity.LoginActivity;

public class StartTest extends AppTest {

    @Test
    public void appStartsAsTheManifestSays() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);

        Activity login = host.launch();

        assertTrue(login instanceof LoginActivity);
        assertEquals("Log in with VK", ((Button) login.findViewById(R.id.btn_login)).getText().toString());
        assertTrue(ShadowLog.getLogsForTag("VkPhotoDownloader").stream()
                .anyMatch(log -> log.msg.startsWith("LoginActivity getSession")));
    }
}

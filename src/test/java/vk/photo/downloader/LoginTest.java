package vk.photo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vk.photo.downloader.activity.LoginActivity;
import vk.photo.downloader.activity.MainActivity;
import vk.photo.downloader.util.PreferenceHelper;

public class LoginTest extends AppTest {

    @Test
    public void loginSavesTheUserNameAndOpensMain() throws Exception {
        logIn();
    }

    @Test
    public void loggedInUserGoesStraightToMain() throws Exception {
        logIn();
        PreferenceHelper.saveCurrentUserName("");

        host.launch();

        assertTrue(host.await(() -> host.top() instanceof MainActivity
                && PreferenceHelper.getCurrentUserName().equals("Ann Lee"), 20000));
    }

    @Test
    public void withoutNetworkLoginShowsTheDialogAndStartsNoSignIn() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        Activity login = host.launch();

        login.findViewById(R.id.btn_login).performClick();
        host.await(() -> false, 300);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.no_network), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(VKSdk.isLoggedIn());
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void cancelledSignInStaysOnLogin() throws Exception {
        host.signInResult = Activity.RESULT_CANCELED;
        Activity login = host.launch();

        login.findViewById(R.id.btn_login).performClick();
        host.await(() -> false, 300);

        assertTrue(host.top() == login && !login.isFinishing());
    }
}

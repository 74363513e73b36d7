/*
 * Signs the user in to VK with groups, photos and messages permissions, then opens MainActivity,
 * and separately makes sure a QuickBlox session exists. onCreate checks for a QuickBlox session,
 * creating one if the check fails. If VK already reports a login and the network is up, it goes
 * straight on; otherwise the login button starts the VK flow, whose result arrives in
 * onActivityResult. On success, the current user is requested and stored in preferences without
 * waiting for the reply, and the activity switches.
 */
package vk.photo.downloader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParser;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;

import org.json.JSONObject;

import vk.photo.downloader.BaseActivity;
import vk.photo.downloader.R;
import vk.photo.downloader.util.DialogUtils;
import vk.photo.downloader.util.Logger;
import vk.photo.downloader.util.NetworkUtils;
import vk.photo.downloader.util.PreferenceHelper;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private Button loginButton;

    private static final String[] scopes = new String[]{
            "groups",
            "photos",
            "messages"
    };

    private void checkSession() {
        // A successful check is only logged. A failed check creates a new session.
        QBAuth.getSession(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession qbSession, Bundle bundle) {
                Logger.log("LoginActivity getSession SUCCESS");
            }

            @Override
            public void onError(QBResponseException errors) {
                Logger.log("LoginActivity getSession ERROR:" + errors.toString());

                createSession();
            }
        });
    }

    private void createSession() {
        // A failure is only logged and not retried.
        QBAuth.createSession(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession qbSession, Bundle bundle) {
                Logger.log("LoginActivity createSession SUCCESS");
            }

            @Override
            public void onError(QBResponseException errors) {
                Logger.log("LoginActivity createSession ERROR:" + errors.toString());
            }
        });
    }

    private void bindViews() {
        loginButton = (Button) findViewById(R.id.btn_login);
    }

    private void setListeners() {
        loginButton.setOnClickListener(this);
    }

    private void startVkLogin() {
        VKSdk.login(this, scopes);
    }

    private void loadCurrentUser() {
        // users.get with no parameters. The string form of the first returned user is saved. The
        // request is asynchronous, so it may complete after this activity has finished.
        VKRequest userRequest = new VKRequest("users.get");
        userRequest.setResponseParser(new VKParser() {
            @Override
            public Object createModel(JSONObject jsonObject) {
                return new VKList<>(jsonObject, VKApiUser.class);
            }
        });
        userRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                VKList users = (VKList) response.parsedModel;
                PreferenceHelper.saveCurrentUserName(users.get(0).toString());
            }

            @Override
            public void onError(VKError error) {
                Logger.log(error.toString());
            }

            @Override
            public void attemptFailed(VKRequest request, int progress, int complete) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns false for results that are not a VK login, and those are
        // passed on to super.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                Logger.log("LoginActivity LOGIN SUCCESS");

                loadCurrentUser();

                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onError(VKError error) {
                // error can be null here, so it is checked before building the message.
                Logger.log(error != null ? "LoginActivity LOGIN FAIL: " + error.toString() : "LoginActivity LOGIN FAIL");
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            // Login only starts with a network connection; otherwise a dialog is shown.
            if (NetworkUtils.isNetworkAvailable()) {
                startVkLogin();
            } else {
                DialogUtils.showNoNetworkDialog(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_login);

        checkSession();

        // An existing VK login skips the login screen, but only when the network is available.
        if (VKSdk.isLoggedIn()) {
            if (NetworkUtils.isNetworkAvailable()) {
                loadCurrentUser();

                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                DialogUtils.showNoNetworkDialog(this);
            }
        }

        // Views are bound even on the path that has already called finish.
        bindViews();
        setListeners();
    }

}

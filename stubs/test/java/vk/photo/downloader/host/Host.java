// Stand-in for the Android host, run under Robolectric: starts the manifest's launcher, then each activity
// that the app starts, hands results back to the activity that asked, provides Picasso's content provider,
// and answers the VK sign-in (a sign-in service) for the user id it is given, with the VK API stand-in
// (VkServer) serving the photos folder.
package vk.photo.downloader.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import com.squareup.picasso.PicassoProvider;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class Host {

    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity caller;
        ShadowActivity.IntentForResult request;
    }

    private final List<Entry> stack = new ArrayList<>();
    private final int userId;
    private final VkServer server;

    /**
     * What the sign-in stand-in answers: RESULT_OK with a saved token, or RESULT_CANCELED.
     */
    public int signInResult = Activity.RESULT_OK;

    public Host(File photos, int userId) throws Exception {
        this.userId = userId;
        Robolectric.setupContentProvider(PicassoProvider.class);
        server = new VkServer(photos);
    }

    public void stop() throws Exception {
        VKSdk.logout();
        server.stop();
    }

    /**
     * Starts the activity that the manifest names as the launcher.
     */
    public Activity launch() {
        start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()), null, null);
        follow();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /**
     * Runs the main looper and follows the activities until done is true or millis have passed.
     */
    public boolean await(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /**
     * The activity's options menu, as Android prepares it each time it opens.
     */
    public static Menu menu(Activity activity) {
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void start(Intent intent, Activity caller, ShadowActivity.IntentForResult request) {
        try {
            Entry entry = new Entry();
            entry.caller = caller;
            entry.request = request;
            entry.controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            stack.add(entry);
            entry.controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void follow() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Activity caller = top();
            ShadowActivity.IntentForResult request = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
            if (request != null && request.intent.filterEquals(intent)) {
                shadowOf(caller).getNextStartedActivityForResult();
            } else {
                request = null;
            }
            if (intent.getComponent().getClassName().equals(VKServiceActivity.class.getName())) {
                signIn(caller, intent);
            } else {
                start(intent, caller, request);
            }
        }
        for (Entry entry : new ArrayList<>(stack)) {
            Activity activity = entry.controller.get();
            if (activity.isFinishing()) {
                stack.remove(entry);
                if (entry.request != null && stack.stream().anyMatch(e -> e.controller.get() == entry.caller)) {
                    shadowOf(entry.caller).receiveResult(entry.request.intent,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                entry.controller.pause().stop().destroy();
            }
        }
    }

    private void signIn(Activity caller, Intent request) {
        if (signInResult == Activity.RESULT_OK) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put(VKAccessToken.ACCESS_TOKEN, String.valueOf(userId));
            parameters.put(VKAccessToken.USER_ID, String.valueOf(userId));
            VKAccessToken.tokenFromParameters(parameters).save();
        }
        shadowOf(caller).receiveResult(request, signInResult, new Intent());
    }
}

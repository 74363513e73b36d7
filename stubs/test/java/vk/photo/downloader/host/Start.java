// The start (see README): runs the app the way Android does, under Robolectric (Host), with the VK
// stand-ins on the photos folder of the setting "photos", signed in as the setting "user", the device's
// storage in the setting "storage"; prints the screen (view ids and texts), then after each action that
// standard input gives.
package vk.photo.downloader.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {

    private int toasts;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File storage = new File(System.getProperty("storage"));
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Host host = new Host(new File(System.getProperty("photos")), Integer.getInteger("user"));
        host.launch();
        host.await(() -> false, 1000);
        print(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (host.top() != null && (line = in.readLine()) != null) {
            String[] words = line.trim().split(" +", 3);
            long millis = 1000;
            try {
                act(host, words);
                millis = words[0].equals("wait") ? 1000L * Integer.parseInt(words[1]) : millis;
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            host.await(() -> false, millis);
            print(host);
        }
        host.stop();
    }

    private void act(Host host, String[] words) {
        Activity activity = host.top();
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        switch (words[0]) {
            case "tap":
            case "long":
                View view = root.findViewById(id(activity, words[1]));
                if (words.length > 2) {
                    view = ((RecyclerView) view).getChildAt(Integer.parseInt(words[2]));
                }
                if (words[0].equals("tap")) {
                    view.performClick();
                } else {
                    view.performLongClick();
                }
                break;
            case "type":
                ((TextView) root.findViewById(id(activity, words[1]))).setText(words.length > 2 ? words[2] : "");
                break;
            case "menu":
                Menu menu = Host.menu(activity);
                if (words.length > 1) {
                    activity.onOptionsItemSelected(menu.findItem(id(activity, words[1])));
                } else {
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem item = menu.getItem(i);
                        System.out.println("  menu " + name(activity.getResources(), item.getItemId()) + ": " + item.getTitle()
                                + (item.isCheckable() ? (item.isChecked() ? " [x]" : " [ ]") : ""));
                    }
                }
                break;
            case "back":
                if (dialog != null) {
                    dialog.cancel();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "wait":
                break;
            default:
                System.out.println("! tap ID [N] | long ID [N] | type ID TEXT | menu [ID] | back | wait SECONDS");
        }
    }

    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static int id(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
    }

    private void print(Host host) {
        Activity activity = host.top();
        if (activity == null) {
            System.out.println("== the app has finished");
            return;
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = null;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            text = textView.getText().length() > 0 || textView.getHint() == null ? "\"" + textView.getText() + "\"" : "hint \"" + textView.getHint() + "\"";
            if (view instanceof Button) {
                text = "[" + textView.getText() + "]" + (view.isEnabled() ? "" : " disabled");
            }
        } else if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            text = (view.getContentDescription() != null ? "(" + view.getContentDescription() + ")" : "(image)")
                    + (image.getDrawable() == null ? " empty" : "");
        }
        String name = name(view.getResources(), view.getId());
        if (view.getParent() instanceof RecyclerView) {
            name = "#" + ((ViewGroup) view.getParent()).indexOfChild(view) + (view.isSelected() ? " selected" : "");
        }
        if (name != null || text != null) {
            System.out.println(indent + (name == null ? "" : name + ": ") + (text == null ? "" : text));
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static String name(Resources resources, int id) {
        try {
            return id <= 0 ? null : resources.getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }
}

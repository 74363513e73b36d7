package vk.photo.downloader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import vk.photo.downloader.App;

public class PreferenceHelper {

    private static SharedPreferences preferences() {
        return App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * The preferences keep the listener weakly: it lives as long as its owner.
     */
    public static void listen(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences().registerOnSharedPreferenceChangeListener(listener);
    }

    public static void saveCurrentUserName(String name) {
        preferences().edit().putString("user_name", name).apply();
    }

    public static String getCurrentUserName() {
        return preferences().getString("user_name", "");
    }

    /**
     * The folder saved from the directory chooser, empty when none was chosen.
     */
    public static String getDownloadPath() {
        return preferences().getString("download_path", "");
    }

    public static void saveDownloadPath(String path) {
        preferences().edit().putString("download_path", path).apply();
    }

    /**
     * The saved folder, else the external storage root, where the directory chooser starts too.
     */
    public static String getDownloadDirectory() {
        String path = getDownloadPath();
        return path.isEmpty() ? Environment.getExternalStorageDirectory().getPath() : path;
    }

    /**
     * 1 is oldest first, 0 newest first.
     */
    public static int getSortOrder() {
        return preferences().getInt("sort_order", 0);
    }

    public static void saveSortOrder(int sortOrder) {
        preferences().edit().putInt("sort_order", sortOrder).apply();
    }
}

package vk.photo.downloader;

import android.app.Application;
import android.content.Context;

import com.vk.sdk.VKSdk;

public class App extends Application {

    private static Context context;

    /**
     * The application context, for the util classes that have no context of their own.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        VKSdk.initialize(this);
    }
}

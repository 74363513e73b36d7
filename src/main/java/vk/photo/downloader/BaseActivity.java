package vk.photo.downloader;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * Hides the action bar for screens that draw their own back view.
     */
    protected void setupBase() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
}

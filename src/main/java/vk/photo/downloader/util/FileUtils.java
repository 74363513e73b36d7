package vk.photo.downloader.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public class FileUtils {

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * Photos are written as JPEG.
     */
    public static String toFileName(String name) {
        return name + ".jpg";
    }

    public static void addToMediaStore(String path, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}

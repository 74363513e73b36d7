package vk.photo.downloader.util;

import com.vk.sdk.api.model.VKApiPhoto;

public class PhotoNamer {

    /**
     * "owner_photo", the same pair that photos.getById takes.
     */
    public static String buildPhotoName(VKApiPhoto photo) {
        return photo.owner_id + "_" + photo.id;
    }
}

package vk.photo.downloader.util;

public class NameSanitizer {

    /**
     * Drops what a shared-storage file name cannot hold and the replace chain before it leaves:
     * \ ? " < > | and control characters.
     */
    public static String sanitize(String name) {
        return name.replaceAll("[\\\\?\"<>|\\p{Cntrl}]", "");
    }
}

package vk.photo.downloader.model;

public class PhotoModel {

    private final String url;
    private final String name;
    private final String fileName;

    public PhotoModel(String url, String name, String fileName) {
        this.url = url;
        this.name = name;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }
}

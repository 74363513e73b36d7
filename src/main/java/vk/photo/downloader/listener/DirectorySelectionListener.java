package vk.photo.downloader.listener;

public interface DirectorySelectionListener {

    void onDirectorySelected(String path);
}

package vk.photo.downloader.listener;

public interface DirectoryItemListener {

    void onItemClick(int position);
}

package vk.photo.downloader.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AlbumModel implements Parcelable {

    private final int id;
    private final String title;
    private final int size;
    private final ArrayList<SelectedPhotoModel> selectedPhotos;

    /**
     * An empty selection stands for the whole album of size photos.
     */
    public AlbumModel(int id, String title, int size, ArrayList<SelectedPhotoModel> selectedPhotos) {
        this.id = id;
        this.title = title;
        this.size = size;
        this.selectedPhotos = selectedPhotos;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<SelectedPhotoModel> getSelectedPhotos() {
        return selectedPhotos;
    }

    public boolean isWholeAlbum() {
        return selectedPhotos.isEmpty();
    }

    public int getPhotoCount() {
        return isWholeAlbum() ? size : selectedPhotos.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(size);
        dest.writeTypedList(selectedPhotos);
    }

    public static final Creator<AlbumModel> CREATOR = new Creator<AlbumModel>() {
        @Override
        public AlbumModel createFromParcel(Parcel in) {
            return new AlbumModel(in.readInt(), in.readString(), in.readInt(), in.createTypedArrayList(SelectedPhotoModel.CREATOR));
        }

        @Override
        public AlbumModel[] newArray(int size) {
            return new AlbumModel[size];
        }
    };
}

package vk.photo.downloader.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectedPhotoModel implements Parcelable {

    private final int ownerId;
    private final int photoId;

    public SelectedPhotoModel(int ownerId, int photoId) {
        this.ownerId = ownerId;
        this.photoId = photoId;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public int getPhotoId() {
        return photoId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ownerId);
        dest.writeInt(photoId);
    }

    public static final Creator<SelectedPhotoModel> CREATOR = new Creator<SelectedPhotoModel>() {
        @Override
        public SelectedPhotoModel createFromParcel(Parcel in) {
            return new SelectedPhotoModel(in.readInt(), in.readInt());
        }

        @Override
        public SelectedPhotoModel[] newArray(int size) {
            return new SelectedPhotoModel[size];
        }
    };
}

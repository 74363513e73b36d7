/*
 * Downloads every photo of the albums passed in the intent into a folder per owner id and album
 * title under the chosen download directory, with progress counters and pause, resume and stop.
 * Work runs as a chain of callbacks: loadNextAlbum fetches the album's photo list in pages of up
 * to 1000, downloadCurrentPhoto loads one photo with Picasso into photoTarget, the target writes
 * it on a worker thread and calls onPhotoDone, and that advances photoIndex or, at the end of the
 * list, calls onAlbumDone, which moves to the next album. The indexes, photoOffset and the photos
 * list are shared along this chain, while paused and halted tie it to the pause button under the
 * activity's lock. After the last album, a completion dialog shows an interstitial ad or finishes
 * with RESULT_OK.
 */
package vk.photo.downloader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParser;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import vk.photo.downloader.BaseActivity;
import vk.photo.downloader.R;
import vk.photo.downloader.model.AlbumModel;
import vk.photo.downloader.model.PhotoModel;
import vk.photo.downloader.model.SelectedPhotoModel;
import vk.photo.downloader.util.DialogUtils;
import vk.photo.downloader.util.FileUtils;
import vk.photo.downloader.util.Logger;
import vk.photo.downloader.util.NameSanitizer;
import vk.photo.downloader.util.PhotoNamer;
import vk.photo.downloader.util.PreferenceHelper;

public class DownloadActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backView, photoView;
    private TextView albumProgressText, photoProgressText;
    private Button resumePauseButton, stopButton;
    private Handler handler;
    private InterstitialAd interstitialAd;

    /**
     * Replaced in onCreate by the list from the intent extras.
     */
    private ArrayList<AlbumModel> albums = new ArrayList<>();
    /**
     * Photos of the current album only, gathered across all pages of its list request and cleared
     * by onAlbumDone.
     */
    private ArrayList<PhotoModel> photos = new ArrayList<>();

    private int userOrPublicId = 0;
    /**
     * albumIndex points into albums and photoIndex into photos. photoOffset is the paging start of
     * the current album's list request, and photoRetries counts failed loads of the current photo.
     */
    private int albumIndex = 0, photoIndex = 0, photoOffset = 0, photoRetries = 0;

    // halted: the chain of photos stopped at a pause, so resuming must start it again.
    private boolean paused = false, halted = false;
    /**
     * Shown as "done/total". photoTotal is the sum of getPhotoCount over the albums, and
     * photosDone also counts photos that were skipped or given up on.
     */
    private int albumTotal = 0, photoTotal = 0, photosDone = 0;

    /**
     * Kept in a field so the target stays reachable while Picasso loads into it.
     */
    private Target photoTarget = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            // Reset on success so the next photo gets its own full set of retries.
            photoRetries = 0;

            photoView.setImageBitmap(bitmap);

            // The file write and media store update run off the UI thread. onPhotoDone is called
            // from this worker thread, so the next step of the chain starts here as well.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String photoFilePath = getPhotoFilePath();
                    File photoPath = new File(photoFilePath);

                    try {
                        photoPath.createNewFile();
                        FileOutputStream fos = new FileOutputStream(photoPath);
                        // Re-encodes the decoded bitmap as JPEG at quality 100 rather than saving
                        // the downloaded bytes.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                        fos.close();

                        FileUtils.addToMediaStore(photoFilePath, DownloadActivity.this);

                        Logger.log("Photo load success: " + photoFilePath + " " + (photoIndex + 1) + "/" + photos.size() + " " + photos.get(photoIndex).getUrl());

                    } catch (final IOException e) {
                        e.printStackTrace();
                        Logger.log("Photo load failed: " + e.getMessage());

                        // A Toast has to be shown from the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DownloadActivity.this, "Photo load failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.log("Photo load failed: " + e.getMessage());
                    }

                    // Reached after success and after either exception, so a failed write still
                    // moves the chain on.
                    onPhotoDone();
                }
            }).start();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            Logger.log("onBitmapFailed photoDownloadTries:" + photoRetries + " " + photos.get(photoIndex).getUrl());
            // The count goes 1 to 5 over successive failures, so a photo gets five attempts in
            // all; after the fifth it is skipped.
            photoRetries++;

            if (photoRetries > 4) {
                photoRetries = 0;

                // give up on this photo and move on as if it were done
                onPhotoDone();
                return;
            }

            // The retry goes back through the pause check, so pausing also stops retries.
            downloadCurrentPhoto();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * For example, the title "My trip: 2/3" becomes "My_trip_23" after the replacements and is
     * then passed to NameSanitizer. mkdirs creates any missing folders, and the photo's file name
     * is appended to the folder path.
     */
    private String getPhotoFilePath() {
        String dirName = PreferenceHelper.getDownloadDirectory() + "/" + userOrPublicId + "/" + NameSanitizer.sanitize(albums.get(albumIndex).getTitle().replace(" ", "_").replace("/", "").replace(":", "").replace("*", "").replace("\n", ""));
        File photoDir = new File(dirName);
        photoDir.mkdirs();

        return photoDir.getPath() + File.separator + photos.get(photoIndex).getFileName();
    }

    private void onPhotoDone() {
        photosDone++;

        // With 3 photos, indexes 0 and 1 advance to the next photo and index 2 ends the album.
        if (photoIndex < photos.size() - 1) {
            photoIndex++;
            updateProgressText();
            downloadCurrentPhoto();
        } else {
            onAlbumDone();
        }
    }

    private void onAlbumDone() {
        // Paging state is reset before albumIndex moves on, so the next album's requests start at
        // offset 0.
        photos.clear();

        photoIndex = 0;
        photoOffset = 0;
        albumIndex++;

        // After the increment, albumIndex is the number of finished albums, so the text reads for
        // example "1/3".
        updateProgressText();

        if (albumIndex < albums.size()) {
            loadNextAlbum();
        } else {
            // onAlbumDone can run on the worker thread, so the buttons and dialog are handled on
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopButton.setEnabled(false);
                    resumePauseButton.setEnabled(false);

                    DialogUtils.showDownloadCompleteDialog(DownloadActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If the ad is loaded, closing it finishes through the listener in
                            // setupInterstitial; otherwise the activity finishes at once.
                            if (interstitialAd.isLoaded()) {
                                interstitialAd.show();
                            } else {
                                Logger.log("The interstitial wasn't loaded yet.");
                                finishWithResult();
                            }
                        }
                    });

                    Logger.log("ALL PHOTO'S LOADED");
                }
            });
        }
    }

    private void finishWithResult() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private AlbumModel currentAlbum() {
        return albums.get(albumIndex);
    }

    /**
     * The extra keys here must match the ones read in onCreate.
     */
    public static Intent createIntent(Context context, int userOrPublicId, ArrayList<AlbumModel> albums) {
        Intent intent = new Intent(context, DownloadActivity.class);
        intent.putExtra("user_or_public_id", userOrPublicId);
        intent.putParcelableArrayListExtra("albums", albums);

        return intent;
    }

    /**
     * Each photo's URL is taken from the last entry of its src list. Its display name comes from
     * PhotoNamer, and the file name is derived from that name.
     */
    private void addPhotos(VKList<VKApiPhoto> vkPhotos) {
        for (VKApiPhoto photo : vkPhotos) {
            String photoName = PhotoNamer.buildPhotoName(photo);
            photos.add(new PhotoModel(photo.src.get(photo.src.size() - 1).src, photoName, FileUtils.toFileName(photoName)));
        }
    }

    /**
     * The ad is requested at start so it can be ready by the time downloading completes; closing
     * it ends the activity with RESULT_OK.
     */
    private void setupInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_interstitial_download_finished));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                finishWithResult();
            }
        });
    }

    private void bindViews() {
        backView = (ImageView) findViewById(R.id.iv_back);
        photoView = (ImageView) findViewById(R.id.iv_photo);
        albumProgressText = (TextView) findViewById(R.id.tv_album_progress);
        photoProgressText = (TextView) findViewById(R.id.tv_photo_progress);
        resumePauseButton = (Button) findViewById(R.id.btn_resume_pause);
        stopButton = (Button) findViewById(R.id.btn_stop);
    }

    private void setListeners() {
        backView.setOnClickListener(this);
        resumePauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
    }

    /**
     * photoTotal is built with +=, so this must run only once.
     */
    private void initTotals() {
        albumTotal = albums.size();

        for (AlbumModel album : albums) {
            photoTotal += album.getPhotoCount();
        }

        updateProgressText();
    }

    /**
     * Called from worker threads and callbacks, so the text views are updated on the UI thread.
     */
    private void updateProgressText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                albumProgressText.setText(albumIndex + "/" + albumTotal);
                photoProgressText.setText(photosDone + "/" + photoTotal);
            }
        });
    }

    private void showExitDialog() {
        // Pausing first keeps new photos from starting while the dialog is open. Confirming stops
        // and finishes, and cancelling resumes.
        pauseDownload();

        DialogUtils.showStopConfirmDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopDownload();

                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resumeDownload();
            }
        });
    }

    private void resumeDownload() {
        resumePauseButton.setText(R.string.pause);

        // Restarts at the current index only if the chain halted; a list or photo still in flight
        // goes on by itself. A photo that was already written is skipped by the file check.
        synchronized (this) {
            paused = false;
            if (!halted) {
                return;
            }
            halted = false;
        }
        downloadCurrentPhoto();
    }

    private void pauseDownload() {
        paused = true;
        resumePauseButton.setText(R.string.resume);
    }

    private void stopDownload() {
        // Setting paused makes any callback still in flight halt at its next downloadCurrentPhoto
        // check.
        paused = true;
        finish();
    }

    private void loadNextAlbum() {
        // Whole albums are paged by offset through photos.get. Partial selections are fetched by
        // id through photos.getById.
        if (currentAlbum().isWholeAlbum()) {
            requestAlbumPhotos();
        } else {
            requestPhotosById();
        }
    }

    private void requestAlbumPhotos() {
        // Each request, including retries after a rate-limit error, waits 500 ms first to space
        // out API calls.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A sort preference of 1 maps to rev 0; any other value maps to rev 1.
                int sort = PreferenceHelper.getSortOrder() == 1 ? 0 : 1;

                Logger.log("getPhotosInAlbum " + albums.get(albumIndex).getTitle());

                VKRequest allPhotos = new VKRequest("photos.get", VKParameters.from(
                        "owner_id", userOrPublicId,
                        "album_id", albums.get(albumIndex).getId(),
                        "offset", photoOffset,
                        "rev", sort,
                        "count", 1000));

                allPhotos.setResponseParser(new VKParser() {
                    @Override
                    public Object createModel(JSONObject response) {
                        return new VKList<>(response, VKApiPhoto.class);
                    }
                });

                allPhotos.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        VKList results = (VKList) response.parsedModel;

                        Logger.log("photosRequest onComplete photos:" + results.size());

                        addPhotos(results);

                        // Only an album with no photos at all is skipped; the last, empty page
                        // of an album of 1000, 2000, ... photos starts the download.
                        if (photos.isEmpty()) {
                            onAlbumDone();
                        } else if (results.size() == 1000) {
                            photoOffset = photoOffset + 1000;
                            requestAlbumPhotos();
                        } else {
                            downloadCurrentPhoto();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        Logger.log(error.toString());

                        // A rate-limit error retries the same page after the delay. Any other
                        // error only logs or shows a dialog, so the chain stays stopped.
                        if (error.toString().contains("Too many requests per second")) {
                            requestAlbumPhotos();
                        }

                        if (error.toString().contains("Access denied: user deactivated")) {
                            DialogUtils.showAccountDeactivatedDialog(DownloadActivity.this);
                        }
                    }

                    @Override
                    public void attemptFailed(VKRequest request, int total, int count) {
                    }
                });
            }
        }, 500);
    }

    /**
     * Pages through the album's selected photos 1000 ids at a time, building each page with
     * buildPhotoIdList from photoOffset.
     */
    private void requestPhotosById() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.log("getPhotosInAlbum " + currentAlbum().getTitle());

                VKRequest allPhotos = new VKRequest("photos.getById", VKParameters.from(
                        "photos", buildPhotoIdList(),
                        "photo_sizes", 1,
                        "extended", 1
                ));

                allPhotos.setResponseParser(new VKParser() {
                    @Override
                    public Object createModel(JSONObject response) {
                        return new VKList<>(response, VKApiPhoto.class);
                    }
                });

                allPhotos.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        VKList results = (VKList) response.parsedModel;

                        Logger.log("photosRequest onComplete photos:" + results.size());

                        addPhotos(results);

                        if (photos.isEmpty()) {
                            onAlbumDone();
                        } else if (photoOffset + 1000 < currentAlbum().getSelectedPhotos().size()) {
                            photoOffset = photoOffset + 1000;
                            requestPhotosById();
                        } else {
                            downloadCurrentPhoto();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        Logger.log("getPhotosInAlbum " + error.toString());

                        if (error.toString().contains("Too many requests per second")) {
                            requestPhotosById();
                        }
                    }

                    @Override
                    public void attemptFailed(VKRequest request, int total, int count) {
                    }
                });
            }
        }, 500);
    }

    /**
     * Builds "owner_photo" pairs joined by ", ", for example "5_7, 5_9", for up to 1000 selected
     * photos from photoOffset; an empty selection gives an empty string.
     */
    private String buildPhotoIdList() {
        String photoIdList = "";

        List<SelectedPhotoModel> selectedPhotos = currentAlbum().getSelectedPhotos();

        for (int i = photoOffset; i < selectedPhotos.size() && i < photoOffset + 1000; i++) {
            if (i != photoOffset) {
                photoIdList += ", ";
            }

            photoIdList += selectedPhotos.get(i).getOwnerId() + "_" + selectedPhotos.get(i).getPhotoId();
        }

        return photoIdList;
    }

    /**
     * The pause is checked before anything else; stopping there marks the chain halted, so resuming
     * calls this again. A photo already on disk counts as done without a download.
     */
    private void downloadCurrentPhoto() {
        synchronized (this) {
            if (paused) {
                halted = true;
                return;
            }
        }

        if (FileUtils.exists(getPhotoFilePath())) {
            onPhotoDone();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Picasso's into() must be called on the main thread, which is why this is
                    // posted there.
                    Picasso.get().load(photos.get(photoIndex).getUrl())
                            .into(photoTarget);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onClick(View v) {
        // The back icon and the stop button both lead to the same confirmation.
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.btn_stop:
                showExitDialog();

                break;
            case R.id.btn_resume_pause:
                if (paused) {
                    resumeDownload();
                } else {
                    pauseDownload();
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_download);

        handler = new Handler();

        userOrPublicId = getIntent().getIntExtra("user_or_public_id", 0);
        albums = getIntent().getParcelableArrayListExtra("albums");

        setupInterstitial();
        setupBase();
        bindViews();
        setListeners();
        initTotals();
        loadNextAlbum();
    }

}

package vk.photo.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import vk.photo.downloader.activity.DownloadActivity;
import vk.photo.downloader.activity.MainActivity;
import vk.photo.downloader.model.AlbumModel;
import vk.photo.downloader.model.SelectedPhotoModel;

public class DownloadTest extends AppTest {

    private DownloadActivity download;

    private void download(int owner, AlbumModel... albums) throws Exception {
        MainActivity main = logIn();
        main.startActivityForResult(DownloadActivity.createIntent(main, owner, new ArrayList<>(Arrays.asList(albums))), 1);
        assertTrue(host.await(() -> host.top() instanceof DownloadActivity, 5000));
        download = (DownloadActivity) host.top();
    }

    private static AlbumModel whole(int id, String title, int size) {
        return new AlbumModel(id, title, size, new ArrayList<SelectedPhotoModel>());
    }

    private String text(int id) {
        return ((TextView) download.findViewById(id)).getText().toString();
    }

    private boolean dialogShows(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().equals(download.getString(message));
    }

    private void tapDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    private void awaitCompletion() throws Exception {
        assertTrue(host.await(() -> dialogShows(R.string.download_complete), 30000));
    }

    private File saved(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    @Test
    public void downloadsAWholeAlbumAndASelectionThenReturnsOk() throws Exception {
        album(1, "B", 3);
        album(1, "My trip: 1*2?", 2);
        ArrayList<SelectedPhotoModel> selected = new ArrayList<>(Arrays.asList(new SelectedPhotoModel(1, 1), new SelectedPhotoModel(1, 3)));
        download(1, whole(2, "My trip: 1*2?", 2), new AlbumModel(1, "B", 3, selected));
        awaitCompletion();

        assertEquals("2/2", text(R.id.tv_album_progress));
        assertEquals("4/4", text(R.id.tv_photo_progress));
        assertFalse(download.findViewById(R.id.btn_stop).isEnabled() || download.findViewById(R.id.btn_resume_pause).isEnabled());
        for (String path : new String[]{"1/My_trip_12/1_4.jpg", "1/My_trip_12/1_5.jpg", "1/B/1_1.jpg", "1/B/1_3.jpg"}) {
            byte[] jpeg = Files.readAllBytes(saved(path).toPath());
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        }
        assertFalse(saved("1/B/1_2.jpg").exists());

        tapDialogButton(Dialog.BUTTON_POSITIVE);
        assertTrue(host.await(() -> host.top() instanceof MainActivity, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
    }

    @Test
    public void photoOnDiskIsCountedAndNotFetchedAgain() throws Exception {
        album(1, "A", 2);
        saved("1/A").mkdirs();
        Files.write(saved("1/A/1_1.jpg").toPath(), "old".getBytes());
        download(1, whole(1, "A", 2));
        awaitCompletion();

        assertEquals("2/2", text(R.id.tv_photo_progress));
        assertEquals("old", new String(Files.readAllBytes(saved("1/A/1_1.jpg").toPath())));
        assertTrue(saved("1/A/1_2.jpg").exists());
    }

    @Test
    public void photoThatFailsFiveTimesIsSkipped() throws Exception {
        // Listed, but the file server cannot serve it.
        new File(album(1, "A", 1), "broken.jpg").mkdir();
        download(1, whole(1, "A", 2));
        awaitCompletion();

        assertEquals("2/2", text(R.id.tv_photo_progress));
        assertTrue(saved("1/A/1_1.jpg").exists());
        assertFalse(saved("1/A/1_2.jpg").exists());
        assertEquals(5, ShadowLog.getLogsForTag("VkPhotoDownloader").stream().filter(log -> log.msg.startsWith("onBitmapFailed")).count());
    }

    @Test
    public void pauseHoldsTheDownloadAndResumeGoesOn() throws Exception {
        album(1, "A", 2);
        download(1, whole(1, "A", 2));
        // Pause and resume while the list is still fetched, then pause to hold.
        for (int tap = 0; tap < 3; tap++) {
            download.findViewById(R.id.btn_resume_pause).performClick();
        }
        assertEquals(download.getString(R.string.resume), text(R.id.btn_resume_pause));
        host.await(() -> false, 2000);
        assertFalse(saved("1/A/1_1.jpg").exists());

        download.findViewById(R.id.btn_resume_pause).performClick();
        assertEquals(download.getString(R.string.pause), text(R.id.btn_resume_pause));
        awaitCompletion();
        assertTrue(saved("1/A/1_2.jpg").exists());
    }

    @Test
    public void stopAsksFirstThenNoResumesAndYesCancels() throws Exception {
        album(1, "A", 2);
        download(1, whole(1, "A", 2));
        download.findViewById(R.id.iv_back).performClick();
        host.await(() -> false, 300);
        assertTrue(dialogShows(R.string.stop_confirm));
        assertEquals(download.getString(R.string.resume), text(R.id.btn_resume_pause));
        tapDialogButton(Dialog.BUTTON_NEGATIVE);
        host.await(() -> false, 300);
        assertEquals(download.getString(R.string.pause), text(R.id.btn_resume_pause));

        download.onBackPressed();
        host.await(() -> false, 300);
        tapDialogButton(Dialog.BUTTON_POSITIVE);
        assertTrue(host.await(() -> host.top() instanceof MainActivity, 5000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(download).getResultCode());
    }

    @Test
    public void deactivatedAccountGetsItsDialog() throws Exception {
        owner(2, "Gone User");
        album(2, "A", 1);
        Files.write(new File(photos, "2/deactivated").toPath(), new byte[0]);
        download(2, whole(1, "A", 1));

        assertTrue(host.await(() -> dialogShows(R.string.account_deactivated), 10000));
    }

    @Test
    public void albumOrSelectionOfExactlyAThousandPhotosIsDownloadedWhole() throws Exception {
        album(1, "A", 1000);
        saved("1/A").mkdirs();
        ArrayList<SelectedPhotoModel> selected = new ArrayList<>();
        for (int i = 1; i <= 1000; i++) {
            saved("1/A/1_" + i + ".jpg").createNewFile();
            selected.add(new SelectedPhotoModel(1, i));
        }
        download(1, whole(1, "A", 1000), new AlbumModel(1, "A", 1000, selected));
        awaitCompletion();

        assertEquals("2000/2000", text(R.id.tv_photo_progress));
    }

    @Test
    public void emptyLastAlbumEndsTheDownload() throws Exception {
        album(1, "A", 1);
        album(1, "B", 0);
        download(1, whole(1, "A", 1), whole(2, "B", 0));
        awaitCompletion();

        assertEquals("2/2", text(R.id.tv_album_progress));
        assertEquals("1/1", text(R.id.tv_photo_progress));
    }
}

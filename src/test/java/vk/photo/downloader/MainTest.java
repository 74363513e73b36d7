package vk.photo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vk.photo.downloader.activity.DownloadActivity;
import vk.photo.downloader.activity.MainActivity;
import vk.photo.downloader.host.Host;
import vk.photo.downloader.model.AlbumModel;
import vk.photo.downloader.util.PreferenceHelper;
import vk.photo.downloader.view.GridSpacingDecoration;
import vk.photo.downloader.view.SquareRelativeLayout;

public class MainTest extends AppTest {

    /**
     * Set by albums() and read by cell(); it is null until the first albums() call.
     */
    private RecyclerView grid;

    private MainActivity albums(String id, int count) throws Exception {
        return albums(logIn(), id, count);
    }

    private MainActivity albums(MainActivity main, String id, int count) throws Exception {
        grid = (RecyclerView) main.findViewById(R.id.rv_grid);
        ((TextView) main.findViewById(R.id.et_id)).setText(id);
        main.findViewById(R.id.btn_albums).performClick();
        // Waits up to 20 seconds for exactly count cells; with count 0 the wait ends at once if
        // the grid is still empty.
        assertTrue(host.await(() -> grid.getChildCount() == count, 20000));
        return main;
    }

    /**
     * The position is a child index among laid-out views, which matches the adapter position only
     * while every item fits on screen without scrolling.
     */
    private View cell(int position) {
        return grid.getChildAt(position);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void picksWholeAlbumsAndSinglePhotosAndStartsTheDownload() throws Exception {
        // VkServer numbers an owner's photos across albums in folder-name order, so A's photos get
        // ids 1 and 2 and B's get 3 and 4.
        album(1, "A", 2);
        album(1, "B", 2);
        MainActivity main = albums("1", 2);
        assertEquals("Ann Lee", main.getTitle().toString());
        assertEquals("B", text(cell(1), R.id.tv_cell));

        // A tap marks album A as a whole; a long press on B opens its photos in the same grid,
        // whose first cell shows the photo text 0000 once it has loaded.
        cell(0).performClick();
        cell(1).performLongClick();
        assertTrue(host.await(() -> text(cell(0), R.id.tv_cell).equals("0000")
                && ((ImageView) cell(1).findViewById(R.id.iv_cell)).getDrawable() != null, 20000));
        cell(1).performClick();
        // A condition that is never true makes await run the looper for the full 300 ms, so the
        // selection change is applied before it is checked.
        host.await(() -> false, 300);
        assertTrue(cell(1).isSelected() && !cell(0).isSelected());
        // A long press on a photo opens a preview dialog that shows that photo's text.
        cell(1).performLongClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        assertEquals("0001", text(preview.getWindow().getDecorView(), R.id.tv_photo_description));
        preview.dismiss();
        // Back returns from the photos to the album grid, where both albums stay selected: A as a
        // whole and B through its one picked photo.
        main.onBackPressed();
        host.await(() -> false, 300);
        assertTrue(text(cell(0), R.id.tv_cell).equals("A") && cell(0).isSelected() && cell(1).isSelected());

        main.findViewById(R.id.btn_download).performClick();
        assertTrue(host.await(() -> host.top() instanceof DownloadActivity, 5000));
        // The selection reaches DownloadActivity as a parcelable list in album order: A flagged as
        // whole with its 2 photos, and B with only photo id 4, its second photo.
        ArrayList<AlbumModel> models = host.top().getIntent().getParcelableArrayListExtra("albums");
        assertEquals(1, host.top().getIntent().getIntExtra("user_or_public_id", 0));
        assertTrue(models.get(0).isWholeAlbum() && models.get(0).getPhotoCount() == 2);
        assertEquals("B", models.get(1).getTitle());
        assertEquals(1, models.get(1).getPhotoCount());
        assertEquals(4, models.get(1).getSelectedPhotos().get(0).getPhotoId());
    }

    @Test
    public void emptyOrWrongIdAndEmptySelectionOnlyShowAMessage() throws Exception {
        album(1, "A", 1);
        // An empty id loads nothing, so albums() waits for zero cells and the only result is the
        // enter_id toast.
        MainActivity main = albums("", 0);
        assertEquals(main.getString(R.string.enter_id), ShadowToast.getTextOfLatestToast());

        // Owner 1 has one album; downloading without selecting it only shows the nothing_selected
        // toast and leaves MainActivity on top.
        albums(main, "1", 1).findViewById(R.id.btn_download).performClick();
        host.await(() -> false, 300);
        assertEquals(main.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void settingsSaveTheSortOrderAndTheChosenFolder() throws Exception {
        MainActivity main = logIn();
        // Host.menu builds a fresh menu each time, so the checked item seen here must be set again
        // while the menu is prepared, not kept from the earlier menu.
        main.onOptionsItemSelected(Host.menu(main).findItem(R.id.item_oldest_first));
        assertEquals(1, PreferenceHelper.getSortOrder());
        assertTrue(Host.menu(main).findItem(R.id.item_oldest_first).isChecked());

        File storage = Environment.getExternalStorageDirectory();
        // Pictures must exist on disk to be listed among the chooser's folders.
        new File(storage, "Pictures").mkdirs();
        AlertDialog chooser = chooser(main);
        // Without a saved path, the chooser opens on the external storage folder; the up arrow
        // moves to its parent, and tapping the storage folder and then Pictures walks back down.
        assertEquals(storage.getPath(), folder(chooser));
        chooser.findViewById(R.id.iv_nav_up).performClick();
        assertEquals(storage.getParent(), folder(chooser));
        tapFolder(chooser, storage.getName());
        tapFolder(chooser, "Pictures");
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(() -> false, 300);
        assertEquals(new File(storage, "Pictures").getPath(), PreferenceHelper.getDownloadPath());
        // Reopening the chooser starts in the saved folder.
        assertEquals(PreferenceHelper.getDownloadPath(), folder(chooser(main)));
    }

    @Test
    public void chooserCreatesAFolderOnlyWithANewName() throws Exception {
        MainActivity main = logIn();
        AlertDialog chooser = chooser(main);
        chooser.findViewById(R.id.iv_create_folder).performClick();
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        // The create button stays disabled while the name field is empty.
        assertFalse(create.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((TextView) create.findViewById(R.id.et_folder_name)).setText("New");
        assertTrue(create.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(() -> false, 200);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // The new folder is made inside the folder that the chooser currently shows.
        assertTrue(new File(folder(chooser), "New").isDirectory());

        chooser.findViewById(R.id.iv_create_folder).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(() -> false, 200);
        assertEquals("Create folder already exist", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the download-folder chooser from the options menu and returns the newest dialog, after
     * 300 ms of looper time so that it can show.
     */
    private AlertDialog chooser(MainActivity main) throws Exception {
        main.onOptionsItemSelected(Host.menu(main).findItem(R.id.item_download_folder));
        host.await(() -> false, 300);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String folder(AlertDialog chooser) {
        return text(chooser.getWindow().getDecorView(), R.id.tv_selected_folder);
    }

    /**
     * Waits first so the list is rebuilt after the previous navigation, then taps the row whose
     * name matches; only rows that are laid out are searched.
     */
    private void tapFolder(AlertDialog chooser, String name) throws Exception {
        host.await(() -> false, 200);
        RecyclerView list = (RecyclerView) chooser.findViewById(R.id.rv_directories);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.tv_directory_name).equals(name)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void gridCellsAreSquareWithEvenGaps() throws Exception {
        for (String title : new String[]{"A", "B", "C", "D"}) {
            album(1, title, 1);
        }
        albums("1", 4);
        Rect[] offsets = new Rect[4];
        for (int i = 0; i < 4; i++) {
            offsets[i] = new Rect();
            // The expected offsets for spacing 30 over 3 columns with edges fit left = 30 −
            // column·10 and right = (column+1)·10: column 0 gets 30/10, column 1 gets 20/20 and
            // column 2 gets 10/30. Only the first row gets a top of 30, and every cell gets a
            // bottom of 30.
            new GridSpacingDecoration(3, 30, true).getItemOffsets(offsets[i], cell(i), grid, null);
        }
        assertEquals(new Rect(30, 30, 10, 30), offsets[0]);
        assertEquals(new Rect(20, 30, 20, 30), offsets[1]);
        assertEquals(new Rect(10, 30, 30, 30), offsets[2]);
        assertEquals(new Rect(30, 0, 10, 30), offsets[3]);
        Rect inner = new Rect();
        // Without edges, the outer sides get nothing: left = column·10 and right = 30 −
        // (column+1)·10, and only rows after the first get a top of 30. The reused Rect shows that
        // each call overwrites all four sides.
        new GridSpacingDecoration(3, 30, false).getItemOffsets(inner, cell(1), grid, null);
        assertEquals(new Rect(10, 0, 10, 0), inner);
        new GridSpacingDecoration(3, 30, false).getItemOffsets(inner, cell(3), grid, null);
        assertEquals(new Rect(0, 30, 20, 0), inner);

        SquareRelativeLayout square = (SquareRelativeLayout) cell(0);
        // With an exact width of 120 and an exact height of 400, the cell measures 120 high,
        // matching its width.
        square.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals(120, square.getMeasuredHeight());
    }
}

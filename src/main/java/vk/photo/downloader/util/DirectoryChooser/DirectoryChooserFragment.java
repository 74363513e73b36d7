/*
 * Lets the user browse the file system folder by folder and pick a readable, writable directory,
 * whose absolute path is passed to a DirectorySelectionListener. onCreateDialog builds the views
 * and adapter. Once the dialog is shown, it lists the start folder: the saved download path if
 * usable, otherwise external storage. changeDirectory handles every move (row tap, up button,
 * observer refresh). It rebuilds the sorted subDirs array and name list in step, updates the path
 * label and watches the new folder with a FileObserver. The observer is stopped in onPause and
 * restarted in onResume.
 */
package vk.photo.downloader.util.DirectoryChooser;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import vk.photo.downloader.R;
import vk.photo.downloader.listener.DirectoryItemListener;
import vk.photo.downloader.listener.DirectorySelectionListener;
import vk.photo.downloader.util.Logger;
import vk.photo.downloader.util.PreferenceHelper;

public class DirectoryChooserFragment extends DialogFragment implements DirectoryItemListener, View.OnClickListener {

    private List<String> directoryNames;
    private RecyclerView directoryList;
    private DirectoryAdapter directoryAdapter;

    private File currentDir;
    private File[] subDirs;

    private String defaultPath;

    private TextView selectedFolderText;
    private ImageView navUpButton;
    private ImageView createFolderButton;

    private String newFolderName = "";

    private FileObserver directoryObserver;

    private AlertDialog alertDialog;

    private DirectorySelectionListener selectionListener;

    /**
     * As a dialog the title bar is hidden; when embedded, the instance is kept across
     * configuration changes. The options menu carries the new-folder item.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getShowsDialog()) {
            setStyle(STYLE_NO_TITLE, 0);
        } else {
            setRetainInstance(true);
        }

        setHasOptionsMenu(true);
    }

    private void setClickListeners() {
        navUpButton.setOnClickListener(this);
        createFolderButton.setOnClickListener(this);
    }

    /**
     * Asks for a folder name, prefilled with the last name entered. Confirm stores the text in
     * newFolderName, calls createFolder and toasts the returned message. Confirm stays disabled
     * while the text is empty.
     */
    private void showNewFolderDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_new_folder, null);
        final EditText newFolderEditText = (EditText) dialogLayout.findViewById(R.id.et_folder_name);
        newFolderEditText.setText(newFolderName);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Create folder")
                .setView(dialogLayout)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        newFolderName = newFolderEditText.getText()
                                .toString();
                        String result = createFolder();
                        Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT)
                                .show();
                    }
                })
                .show();


        // getButton returns the button only after show(), so this initial state must be set here
        // rather than on the builder.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(newFolderEditText.getText().length() != 0);

        newFolderEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                    CharSequence charSequence,
                    int i,
                    int i1,
                    int i2) {

            }

            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count) {
                boolean enable = s.length() != 0;
                dialog.getButton(
                        DialogInterface.BUTTON_POSITIVE)
                        .setEnabled(enable);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Confirm reports the current folder only if it can still be read and written; otherwise
        // the dialog closes with no callback.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isWritableDir(currentDir)) {
                            selectionListener.onDirectorySelected(currentDir.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.directory_chooser, null);
        bindViews(dialogLayout);
        setClickListeners();

        setupRecyclerView(dialogLayout);

        // When embedded, the folder button is hidden, but the options menu item still offers
        // folder creation.
        if (!getShowsDialog()) {
            createFolderButton.setVisibility(View.GONE);
        }

        defaultPath = PreferenceHelper.getDownloadPath();
        File startDir;
        // Falls back to external storage when no path is saved or the saved path is not a
        // readable, writable directory.
        if (!TextUtils.isEmpty(defaultPath) && isWritableDir(new File(defaultPath))) {
            startDir = new File(defaultPath);
        } else {
            startDir = Environment.getExternalStorageDirectory();
        }

        builder.setView(dialogLayout);
        alertDialog = builder.create();
        // Listing waits for onShow because updateButtons needs the positive button, which exists
        // only once the dialog is shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog = (AlertDialog) dialog;
                changeDirectory(startDir);
            }
        });

        return alertDialog;
    }

    /**
     * False for null, so callers can pass currentDir before any folder has loaded.
     */
    private boolean isWritableDir(File dir){
        return dir != null && dir.isDirectory() && dir.canRead() && dir.canWrite();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The observer is null until the first successful changeDirectory, so nothing is watched
        // before a folder is listed.
        if (directoryObserver != null) {
            directoryObserver.startWatching();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        if (directoryObserver != null) {
            directoryObserver.stopWatching();
        }
    }

    /**
     * On a null dir, a non-directory or a null listFiles result (listFiles returns null on I/O
     * error), it only logs. In those cases currentDir, the list and the observer stay as they
     * were, but the buttons are still updated.
     */
    private void changeDirectory(final File dir) {
        String exceptionText = "";
        if (dir == null) {
            exceptionText = "Could not change folder: dir was null";
            Logger.log(exceptionText);
        } else {
            if (!dir.isDirectory()) {
                exceptionText = "Could not change folder: dir is no directory";
                Logger.log(exceptionText);
            } else {
                // listFiles is called once and the directories counted first so subDirs can be
                // sized exactly.
                final File[] contents = dir.listFiles();
                if (contents != null) {
                    int numDirectories = 0;
                    for (final File f : contents) {
                        if (f.isDirectory()) {
                            ++numDirectories;
                        }
                    }

                    subDirs = new File[numDirectories];
                    directoryNames.clear();
                    // The loop stops once counter reaches the count, so i never runs past
                    // contents. For example, [a.jpg, A/, b.txt, B/] gives numDirectories 2; the
                    // loop ends after i = 3, with subDirs [A, B].
                    for (int i = 0, counter = 0; counter < numDirectories; ++i) {
                        if (contents[i].isDirectory()) {
                            subDirs[counter] = contents[i];
                            directoryNames.add(contents[i].getName());

                            ++counter;
                        }
                    }

                    // Both sorts must agree so that adapter row i maps to subDirs[i]. All entries
                    // share the same parent path, so sorting Files by path orders them the same as
                    // sorting their names.
                    Arrays.sort(subDirs);
                    Collections.sort(directoryNames);

                    currentDir = dir;
                    selectedFolderText.setText(dir.getAbsolutePath());
                    directoryAdapter.setDirectories(directoryNames);

                    // The old observer is stopped before it is replaced, so only one folder is
                    // watched at a time.
                    if (directoryObserver != null) {
                        directoryObserver.stopWatching();
                    }
                    directoryObserver = createObserver(dir.getAbsolutePath());
                    directoryObserver.startWatching();
                } else {
                    exceptionText = "Could not change folder: contents of dir were null";
                    Logger.log(exceptionText);
                }
            }
        }

        updateButtons();
    }

    /**
     * Skipped before any folder has loaded or once detached. Otherwise Confirm follows the
     * folder's writability, and the menu is rebuilt so the new-folder item's visibility follows
     * too.
     */
    private void updateButtons() {
        if (getActivity() != null && currentDir != null) {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isWritableDir(currentDir));
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Re-lists the same folder; the observer calls this after changes on disk.
     */
    private void refreshDirectory() {
        if (currentDir != null) {
            changeDirectory(currentDir);
        }
    }

    /**
     * Returns the toast text. "Success" only when mkdir succeeds and "No write access" when the
     * current folder is read-only. A mkdir failure or a missing current folder leaves "Error".
     * Nothing here refreshes the list; that is left to the observer's CREATE event.
     */
    private String createFolder() {
        String result = "Error";
        if (newFolderName != null && currentDir != null && currentDir.canWrite()) {
            File newFolder = new File(currentDir, newFolderName);
            if (newFolder.exists()) {
                result = "Create folder already exist";
            } else {
                if (newFolder.mkdir()) {
                    result = "Success";
                }
            }
        } else {
            if (currentDir != null && !currentDir.canWrite()) {
                result = "No write access";
            }
        }

        return result;
    }

    /**
     * FileObserver calls onEvent on its own background thread, so the refresh is posted to the UI
     * thread and skipped when the fragment is detached.
     */
    private FileObserver createObserver(String path) {
        return new FileObserver(path,
                FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO) {

            @Override
            public void onEvent(int event, final String file) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshDirectory();
                        }
                    });
                }
            }
        };
    }

    private void bindViews(View view) {
        navUpButton = (ImageView) view.findViewById(R.id.iv_nav_up);
        createFolderButton = (ImageView) view.findViewById(R.id.iv_create_folder);
        selectedFolderText = (TextView) view.findViewById(R.id.tv_selected_folder);
        directoryList = (RecyclerView) view.findViewById(R.id.rv_directories);
    }

    /**
     * directoryNames is created here and shared by reference with the adapter; changeDirectory
     * clears and refills this same list.
     */
    private void setupRecyclerView(View view) {
        directoryNames = new ArrayList<>();
        directoryList = (RecyclerView) view.findViewById(R.id.rv_directories);
        directoryList.setLayoutManager(new LinearLayoutManager(getActivity()));
        directoryAdapter = new DirectoryAdapter(directoryNames, this);

        directoryList.setAdapter(directoryAdapter);
    }

    /**
     * The index is checked against subDirs, which lines up with the sorted names the adapter
     * shows.
     */
    @Override
    public void onItemClick(int position) {
        if (subDirs != null && position >= 0 && position < subDirs.length) {
            changeDirectory(subDirs[position]);
        }
    }

    /**
     * The item shows only while the current folder is writable; invalidateOptionsMenu in
     * updateButtons re-runs this after each move.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.directory_chooser, menu);
        MenuItem item = menu.findItem(R.id.new_folder_item);
        if (item == null) {
            return;
        }

        item.setVisible(isWritableDir(currentDir) && newFolderName != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.new_folder_item) {
            showNewFolderDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void setSelectionListener(DirectorySelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Going up stops at the root, where getParentFile returns null.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_nav_up:
                if (currentDir != null) {
                    File parentDir = currentDir.getParentFile();
                    if (parentDir != null) {
                        changeDirectory(parentDir);
                    }
                }

                break;

            case R.id.iv_create_folder:
                showNewFolderDialog();
                break;
        }
    }
}

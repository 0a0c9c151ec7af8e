/*
 * List screen for browsing storage and picking .kml and .kmz files. onCreate loads the layout,
 * then lists the starting directory either at once or after the storage read permission is
 * granted. getDir rebuilds the rows for a directory, a click either enters a folder or toggles a
 * file, and the selected set keeps the chosen files across folders. sendFiles turns the selection
 * into a FileData extra, saves the current directory to preferences and finishes with RESULT_OK.
 */
package com.sytalin.mypoi.fileexplorer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.service.Dialogs;
import com.sytalin.mypoi.utils.PreferenciesUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileExplorerActivity extends ListActivity {

    /**
     * Request code that onRequestPermissionsResult matches to recognize this permission request.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_FILES = 7911;
    /**
     * Rows backing the list; rebuilt on each getDir call and indexed by click position.
     */
    private List<FileInfo> items;

    private File currentDir;
    private TextView myPath;
    private FileViewAdapter viewAdapter;
    private FileFilter filter;
    /**
     * Files chosen so far, keyed by File; the set survives directory changes and is seeded from
     * saved preferences.
     */
    private Set<File> selected = new HashSet<>();
    private Description local;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);
        myPath = findViewById(R.id.path);
        getFileData();
        createFileFilter();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // no need for runtime permissions
            getDir(getStartingDir());
        } else {
            checkForRuntimePermissions();
        }
    }

    public void getFileData() {
        local = null;
        if (getIntent().hasExtra("selected")) {
            FileData fileData = (FileData) getIntent().getExtras().getSerializable("selected");
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkForRuntimePermissions() {
        // Lists the directory at once when the permission is already held; otherwise listing waits
        // for onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_FILES);

        } else {
            // can read files
            getDir(getStartingDir());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_FILES: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission is granted
                    getDir(getStartingDir());
                } else {
                    // On denial nothing is listed; the user only sees the message.
                    Dialogs.showMessageDialog(this, getResources().getString(R.string.file_permissions));
                    Log.w("MyPoi", "cannot read files");
                }
            }
        }
    }

    private File getStartingDir() {
        File startingDir;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved file list is restored only when a current directory was saved as well;
        // poiFiles holds paths separated by semicolons, so "/a/x.kml;/a/y.kmz" yields two selected
        // files.
        String startingDirString = settings.getString("currentDir", null);
        if (startingDirString != null) {
            startingDir = new File(startingDirString);
            String selectedFiles = settings.getString("poiFiles", null);
            if (selectedFiles != null) {
                String[] fileStr = selectedFiles.split(";");
                for (String fileString : fileStr) {
                    selected.add(new File(fileString));   // saved file names
                }
            }
        } else {
            // Without a saved directory, listing starts at the external storage root.
            startingDir = Environment.getExternalStorageDirectory();
        }
        return startingDir;
    }

    protected void createFileFilter() {
        filter = new FileFilter() {
            public boolean accept(File file) {
                // Directories always pass so the user can move into them; files pass only with a
                // .kml or .kmz extension, checked case-insensitively.
                if (file.isDirectory()) {
                    return true;
                }
                String name = file.getName().toLowerCase();
                return name.endsWith(".kml") || name.endsWith(".kmz");
            }
        };
    }

    private void getDir(File dir) {
        currentDir = dir;
        myPath.setText("Location: " + dir);
        items = new ArrayList<>();

        // listFiles returns null when the directory cannot be listed, which is handled below.
        File[] files = dir.listFiles(filter);
        // parent
        if (dir.getParentFile() != null) {
            // The parent entry is added before sorting; FileInfo.compareTo keeps it first.
            FileInfo parent = new FileInfo(dir.getParentFile(), true);
            items.add(parent);
        }

        if (files != null) {
            // files
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // Hidden or unreadable entries are skipped; each row's selection mark comes from
                // the selected set.
                if (!file.isHidden() && file.canRead()) {
                    FileInfo f = new FileInfo(file, selected);
                    items.add(f);
                }
            }
            Collections.sort(items);
        } else {
            Log.w("MyPoi", "NULL file list for the current directory " + currentDir);
        }

        // A new adapter is installed for each directory, and viewAdapter is kept for refreshing
        // after selection changes.
        setListAdapter(viewAdapter = new FileViewAdapter(this, R.layout.row, items));
    }

    @Override
    protected void onListItemClick(ListView view, View v, int position, long id) {
        FileInfo item = items.get(position);
        File file = item.getFile();
        // Folders are entered; the parent entry is a folder too, so clicking it moves up one
        // level.
        if (file.isDirectory()) {
            if (file.canRead()) {
                getDir(file);
            } else {
                new AlertDialog.Builder(this).setTitle("[" + file.getName() + "] folder can't be read!")
                        .setPositiveButton("OK", null).show();
            }
        } else {
            // The row flag and the selected set are toggled together so the display and the
            // returned result stay in step.
            item.switchSelected();
            if (selected.contains(file)) {
                selected.remove(file);
            } else {
                selected.add(file);
            }
            viewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Throws IOException if the canonical path cannot be resolved, before any result is set.
     */
    public void sendFiles(View view) throws IOException {
        Intent result = new Intent();
        // Each selected file becomes a Description; a failing one throws IOException out of this
        // method.
        final FileData fileData = new FileData(new ArrayList<>(selected));
        // add local description object
        if (local != null) {
            fileData.getSelectedDescr().add(local);
        }
        if (currentDir != null) {
            final String canonicalPath = currentDir.getCanonicalPath();
            // The canonical directory is saved so getStartingDir reopens it next time.
            PreferenciesUtils.savePreference(editor -> editor.putString("currentDir", canonicalPath));
            result.putExtra("selected", fileData);
            setResult(RESULT_OK, result);
            finish();
        } else {
            // Without a current directory nothing is returned; the activity just finishes.
            cancel(view);
        }
    }

    public void cancel(View view) {
        finish();
    }

    private class FileViewAdapter extends ArrayAdapter<FileInfo> {

        public FileViewAdapter(Context context, int resourceId, List<FileInfo> files) {
            super(context, resourceId, files);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Delegates to ArrayAdapter, which shows each item's toString, which is the name with
            // its selection mark.
            view = super.getView(position, view, viewGroup);
            return view;
        }
    }

}

/**
 * Stand-in for Google Play services' DriveResourceClient: works on the folder Drive names, each
 * created file a new file there; every Task is complete when returned.
 */
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DriveResourceClient {
    private final File appFolder;

    DriveResourceClient(File appFolder) {
        this.appFolder = appFolder;
    }

    public Task<DriveFolder> getAppFolder() {
        if (!appFolder.isDirectory() && !appFolder.mkdirs()) {
            return Tasks.forException(new IOException("Cannot create " + appFolder));
        }
        return Tasks.forResult(new DriveFolder(appFolder));
    }

    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents(null));
    }

    /** Writes what was written to the contents into a new file named after the title. */
    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        try {
            // createTempFile adds random digits after the dash, so the stored name is the title, a
            // dash and a number, unlike Drive, which keeps the title exactly as given.
            File file = File.createTempFile(changeSet.title + "-", "", parent.dir);
            try (OutputStream out = new FileOutputStream(file)) {
                contents.written.writeTo(out);
            }
            return Tasks.forResult(new DriveFile(file));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<MetadataBuffer> listChildren(DriveFolder folder) {
        List<Metadata> children = new ArrayList<>();
        File[] files = folder.dir.listFiles();
        if (files == null) {
            return Tasks.forException(new IOException("Cannot list " + folder.dir));
        }
        for (File file : files) {
            children.add(new Metadata(file));
        }
        return Tasks.forResult(new MetadataBuffer(children));
    }

    /**
     * openMode is ignored in this stub, while the real client opens the contents in the requested
     * mode.
     */
    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        if (!file.file.isFile()) {
            return Tasks.forException(new IOException("No such file " + file.file));
        }
        return Tasks.forResult(new DriveContents(file.file));
    }
}

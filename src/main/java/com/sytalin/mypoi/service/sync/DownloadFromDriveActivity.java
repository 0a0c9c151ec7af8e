package com.sytalin.mypoi.service.sync;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.db.DbHelper;
import com.sytalin.mypoi.service.LoadDataUtil;
import com.sytalin.mypoi.utils.IconUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Replaces MyPoi.db by the newest backup in the app folder of the user's Drive and finishes with
 * RESULT_OK, so MapsActivity reloads. On a failure the user is told and the database stays as it was.
 */
public class DownloadFromDriveActivity extends Activity {

    private DriveResourceClient drive;
    private boolean nothingBackedUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Upload2DriveActivity.signIn(this)
                .continueWithTask(account -> {
                    drive = Drive.getDriveResourceClient(this, account.getResult());
                    return drive.getAppFolder();
                })
                .continueWithTask(folder -> drive.listChildren(folder.getResult()))
                .continueWithTask(children -> {
                    Metadata newest = null;
                    MetadataBuffer buffer = children.getResult();
                    for (Metadata metadata : buffer) {
                        if (newest == null || metadata.getModifiedDate().after(newest.getModifiedDate())) {
                            newest = metadata;
                        }
                    }
                    buffer.release();
                    if (newest == null) {
                        nothingBackedUp = true;
                        throw new IOException("No backup in Drive");
                    }
                    return drive.openFile(newest.getDriveId().asDriveFile(), DriveFile.MODE_READ_ONLY);
                })
                .continueWithTask(contents -> {
                    restore(contents.getResult().getInputStream());
                    return contents;
                })
                .addOnCompleteListener(task -> Upload2DriveActivity.report(this, task, task.isSuccessful() ? R.string.restore_done
                        : nothingBackedUp ? R.string.restore_nothing : R.string.restore_failed));
    }

    /** The backup is read completely before the database is closed, so a read error changes nothing. */
    private void restore(InputStream in) throws IOException {
        File db = getDatabasePath(DbHelper.DATABASE_NAME);
        File copy = new File(db.getPath() + ".restore");
        try (InputStream is = in; FileOutputStream out = new FileOutputStream(copy)) {
            out.write(IconUtils.getBytes(is));
        }
        LoadDataUtil.getInstance().closeDb();
        boolean replaced = copy.renameTo(db);
        LoadDataUtil.getInstance().reopenDb();
        if (!replaced) {
            throw new IOException("Cannot replace " + db);
        }
    }
}

package com.sytalin.mypoi.service.sync;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.Task;
import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.data.db.DbHelper;
import com.sytalin.mypoi.service.LoadDataUtil;
import com.sytalin.mypoi.utils.IconUtils;

import java.io.FileInputStream;

/**
 * Backs MyPoi.db up into the app folder of the user's Drive, a new file each time. No layout: it
 * signs in, uploads, tells the user and finishes with RESULT_OK or RESULT_CANCELED.
 */
public class Upload2DriveActivity extends Activity {

    private DriveResourceClient drive;
    private DriveFolder appFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signIn(this)
                .continueWithTask(account -> {
                    drive = Drive.getDriveResourceClient(this, account.getResult());
                    return drive.getAppFolder();
                })
                .continueWithTask(folder -> {
                    appFolder = folder.getResult();
                    return drive.createContents();
                })
                .continueWithTask(contents -> {
                    // Closing writes every change into the file; DbHelper reopens it on next use.
                    LoadDataUtil.getInstance().closeDb();
                    try (FileInputStream in = new FileInputStream(getDatabasePath(DbHelper.DATABASE_NAME))) {
                        contents.getResult().getOutputStream().write(IconUtils.getBytes(in));
                    }
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(DbHelper.DATABASE_NAME).build();
                    return drive.createFile(appFolder, changeSet, contents.getResult());
                })
                .addOnCompleteListener(task -> report(this, task, task.isSuccessful() ? R.string.sync_done : R.string.sync_failed));
    }

    /** Signs in with access to the Drive app folder. */
    static Task<GoogleSignInAccount> signIn(Activity activity) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_APPFOLDER).build();
        return GoogleSignIn.getClient(activity, options).silentSignIn();
    }

    /** Tells the user once and hands the outcome to MapsActivity (RequestCodes.download_from_drive). */
    static void report(Activity activity, Task<?> task, int messageId) {
        if (!task.isSuccessful()) {
            Log.e("MyPoi", "Drive sync failed", task.getException());
        }
        PoiApplication.showMessage(messageId);
        activity.setResult(task.isSuccessful() ? RESULT_OK : RESULT_CANCELED);
        activity.finish();
    }
}

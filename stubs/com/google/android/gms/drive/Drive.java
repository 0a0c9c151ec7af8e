/**
 * Stand-in for Google Play services' Drive: the signed-in account's Drive is a folder on this
 * machine, the app's files dir + "/drive"; its app folder is that folder itself.
 */
package com.google.android.gms.drive;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {

    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }

    public static DriveResourceClient getDriveResourceClient(Activity activity, GoogleSignInAccount account) {
        return new DriveResourceClient(new File(activity.getFilesDir(), "drive"));
    }
}

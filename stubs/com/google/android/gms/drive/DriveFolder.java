/** Stand-in for Google Play services' DriveFolder (an interface there): a folder of the Drive stand-in. */
package com.google.android.gms.drive;

import java.io.File;

public class DriveFolder {
    final File dir;

    DriveFolder(File dir) {
        this.dir = dir;
    }
}

/*
 * Copies the content behind a Uri into a new app-private file and returns the file's name. The
 * name is the "imported" resource string followed by a timestamp to the second. getFileName uses
 * .kmz when the intent's MIME type contains ".kmz" and .kml otherwise.
 */
package com.sytalin.mypoi.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IOUtils {

    private static SimpleDateFormat df = new SimpleDateFormat("_yyyy_MM_dd_HHmmss");

    public static String downloadStream(Context context, Uri data, Intent intent) throws IOException {
        String fileName = getFileName(intent);
        try (BufferedOutputStream outputStream = new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
             InputStream is = context.getContentResolver().openInputStream(data)) {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = is.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
        }
        return fileName;
    }

    public static String getFileName(Intent intent) {
        String extension = intent.getType().contains(".kmz") ? ".kmz" : ".kml";
        return PoiApplication.getResourceString(R.string.imported) + df.format(new Date()) + extension;
    }

}

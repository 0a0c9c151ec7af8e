/*
 * Exception for data-loading failures that can record the path of the file involved, taken from a
 * string, a File or a PoiCollection's file name; getMessage then puts that name in front of the
 * normal message.
 */
package com.sytalin.mypoi.exceptions;

import com.sytalin.mypoi.data.model.PoiCollection;

import java.io.File;

public class LoadDataException extends BaseException {

    private String fileName;

    public LoadDataException() {
        super();
    }

    public LoadDataException(Throwable cause) {
        super(cause);
    }

    public LoadDataException(Throwable cause, String fileName) {
        super(cause);
        this.fileName = fileName;
    }

    public LoadDataException(Throwable cause, File file) {
        super(cause);
        if (file != null) {
            this.fileName = file.getPath();
        } else {
            // A null File or collection still records a marker text, so with these two
            // constructors getMessage always adds a file prefix.
            this.fileName = "File object is NULL!";
        }
    }

    public LoadDataException(Throwable cause, PoiCollection collection) {
        super(cause);
        if (collection != null) {
            this.fileName = collection.getFileName();
        } else {
            this.fileName = "File object is NULL!";
        }
    }

    public LoadDataException(String message) {
        super(message);
    }

    public LoadDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getMessage() {
        if (fileName != null) {
            // Example: fileName a.kml and base message x gives "file: a.kml, x".
            return "file: " + fileName + ", " + super.getMessage();
        } else {
            return super.getMessage();
        }
    }
}

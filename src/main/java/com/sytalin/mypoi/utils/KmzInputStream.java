package com.sytalin.mypoi.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the KML stream of a KML file or of the doc entry of a KMZ; closing it closes that stream.
 */
public class KmzInputStream implements AutoCloseable {

    private InputStream inputStream;

    /**
     * This leaves the stream null until setInputStream is called.
     */
    public KmzInputStream() {
    }

    public KmzInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public void close() throws IOException {
        // With no stream set, close does nothing, so an empty instance can still sit in a
        // try-with-resources.
        if (inputStream != null) {
            inputStream.close();
        }
    }
}

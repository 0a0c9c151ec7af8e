/*
 * Checked exception for latitude/longitude problems; each constructor passes its arguments to the
 * matching BaseException constructor.
 */
package com.sytalin.mypoi.exceptions;

public class LatLngException extends BaseException {

    public LatLngException() {
        super();
    }

    public LatLngException(Throwable cause) {
        super(cause);
    }

    public LatLngException(String message) {
        super(message);
    }

    public LatLngException(String message, Throwable cause) {
        super(message, cause);
    }
}

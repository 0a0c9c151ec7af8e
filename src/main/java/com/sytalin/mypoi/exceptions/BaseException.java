package com.sytalin.mypoi.exceptions;

/**
 * Unchecked base of the app's own exceptions, so they can be thrown without a throws clause.
 */
public class BaseException extends RuntimeException {

    public BaseException() {
        super();
    }

    /**
     * Wraps a checked cause so it can leave methods that declare no exceptions.
     */
    public BaseException(Throwable cause) {
        super(cause);
    }

    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Checked exception for purchase failures; each constructor passes its arguments to the matching
 * BaseException constructor.
 */
package com.sytalin.mypoi.exceptions;

public class PurchaseException extends BaseException {

    public PurchaseException() {
        super();
    }

    public PurchaseException(Throwable cause) {
        super(cause);
    }

    public PurchaseException(String message) {
        super(message);
    }

    public PurchaseException(String message, Throwable cause) {
        super(message, cause);
    }
}

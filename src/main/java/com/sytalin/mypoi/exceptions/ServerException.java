package com.sytalin.mypoi.exceptions;

/**
 * Marks failures talking to the data server or the billing service.
 */
public class ServerException extends BaseException {

    /**
     * The cause's toString() becomes the message.
     */
    public ServerException(Throwable cause) {
        super(cause);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Checked exception for update failures, with a message and an optional underlying cause.
 */
package com.solberen.luniistore.loader;

public class NetworkException extends Exception {

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}

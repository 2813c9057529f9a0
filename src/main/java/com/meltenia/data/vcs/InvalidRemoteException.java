/*
 * A checked exception with a message and an optional cause.
 */
package com.meltenia.data.vcs;

public class InvalidRemoteException extends Exception {
    public InvalidRemoteException(String message) {
        super(message);
    }

    public InvalidRemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}

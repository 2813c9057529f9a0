/*
 * A checked exception carrying a message and, optionally, a cause, both passed to Exception.
 */
package com.meltenia.persistence;

public class TransactionException extends Exception {
    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}

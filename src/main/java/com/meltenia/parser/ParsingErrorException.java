/*
 * Unchecked exception for parse failures; the message-only constructor supplies a generic
 * Exception as the cause.
 */
package com.meltenia.parser;

public class ParsingErrorException extends RuntimeException {

    public ParsingErrorException(String message) {
        this(message, new Exception("Unknown cause."));
    }

    public ParsingErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}

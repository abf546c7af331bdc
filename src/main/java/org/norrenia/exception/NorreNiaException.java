package org.norrenia.exception;

/**
 * Base of the NorreNia exceptions. It is unchecked, and travels to the client inside
 * NorreNiaResponse.
 */
public class NorreNiaException extends RuntimeException {
    public NorreNiaException(String message) {
        super(message);
    }

    public NorreNiaException(String message, Throwable cause) {
        super(message, cause);
    }
}

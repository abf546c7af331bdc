/*
 * Signals a timeout, forwarding a required message and an optional cause to NorreNiaException.
 */
package org.norrenia.exception;

public class NorreNiaTimeoutException extends NorreNiaException {
    public NorreNiaTimeoutException(String message) {
        super(message);
    }

    public NorreNiaTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}

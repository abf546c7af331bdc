/*
 * Signals a null-value error; it forwards an optional message and cause to NorreNiaException, or
 * null when given neither.
 */
package org.norrenia.exception;

public class NorreNiaNullPointerException extends NorreNiaException {
    public NorreNiaNullPointerException() {
        super(null);
    }

    public NorreNiaNullPointerException(String msg) {
        super(msg);
    }

    public NorreNiaNullPointerException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

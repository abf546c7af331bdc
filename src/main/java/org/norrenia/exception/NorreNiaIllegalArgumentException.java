/*
 * Signals an illegal argument; the no-argument constructor passes a null message, and the others
 * forward message and cause.
 */
package org.norrenia.exception;

public class NorreNiaIllegalArgumentException extends NorreNiaException {
    public NorreNiaIllegalArgumentException() {
        super(null);
    }

    public NorreNiaIllegalArgumentException(String msg) {
        super(msg);
    }

    public NorreNiaIllegalArgumentException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

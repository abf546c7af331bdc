/*
 * Subclass of NorreNiaException whose no-argument constructor passes a null message, while the
 * others forward message and cause.
 */
package org.norrenia.exception;

public class AnyDillESException  extends NorreNiaException {
    public AnyDillESException() {
        super(null);
    }

    public AnyDillESException(String msg) {
        super(msg);
    }

    public AnyDillESException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

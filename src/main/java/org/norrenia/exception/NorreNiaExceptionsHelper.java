package org.norrenia.exception;

public class NorreNiaExceptionsHelper {
    /**
     * Returns e itself when it already is a NorreNiaException, else a new one with e's message and
     * e as the cause. Never null.
     */
    public static NorreNiaException convertToNorreNia(Throwable e) {
        if (e instanceof NorreNiaException) {
            return (NorreNiaException) e;
        }
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        return new NorreNiaException(message, e);
    }
}

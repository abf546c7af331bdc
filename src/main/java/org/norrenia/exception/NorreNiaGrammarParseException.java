/*
 * Signals a grammar parse failure; both constructors need a message and hand it, with any cause,
 * to NorreNiaException.
 */
package org.norrenia.exception;

public class NorreNiaGrammarParseException extends NorreNiaException {
    public NorreNiaGrammarParseException(String msg) {
        super(msg);
    }

    public NorreNiaGrammarParseException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

/*
 * Unchecked exception carrying only a message, so callers need not declare or catch it.
 */
package org.norrenia.ddl.ddlException;

public class DDLException extends RuntimeException{
    public DDLException(String msg){
        super(msg);
    }
}

package org.norrenia.exception;

/**
 * 包装了其他异常的异常,通过 getCause 取得被包装的原始异常.
 */
public interface NorreNiaWrapperException {
    /**
     * This has the same signature as Throwable.getCause, so an exception subclass implementing the
     * interface needs no extra method.
     */
    Throwable getCause();
}

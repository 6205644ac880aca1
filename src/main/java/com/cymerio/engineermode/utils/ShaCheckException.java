package com.cymerio.engineermode.utils;

/**
 * Thrown when the manifest is absent, a listed file is missing from the archive, or a digest
 * differs. It is a checked exception, so callers must catch or declare it.
 */
public class ShaCheckException extends Exception {

    private static final long serialVersionUID = -545760837786581293L;

    /**
     * Constructs a new {@code Exception} with the current stack trace and the
     * specified detail message.
     *
     * @param detailMessage
     *            the detail message for this exception.
     */
    public ShaCheckException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code Exception} with the current stack trace, the
     * specified detail message and the specified cause.
     *
     * @param detailMessage
     *            the detail message for this exception.
     * @param throwable
     *            the cause of this exception.
     */
    public ShaCheckException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new {@code Exception} with the current stack trace and the
     * specified cause.
     *
     * @param throwable
     *            the cause of this exception.
     */
    public ShaCheckException(Throwable throwable) {
        super(throwable);
    }
}

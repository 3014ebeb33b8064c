/*
 * Unchecked base of both indexing exceptions, built with or without a cause.
 */
package org.alfresco.indexing.shared.exception;

public class LiveIndexingRuntimeException extends RuntimeException {
    public LiveIndexingRuntimeException(String message) {
        super(message);
    }

    public LiveIndexingRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

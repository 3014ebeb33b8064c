/*
 * Signals a failed fetch of several nodes, with a caller-supplied message and cause.
 */
package org.alfresco.indexing.shared.exception;

public class CannotFetchNodesException extends LiveIndexingRuntimeException {
    public CannotFetchNodesException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Signals a failed node load, naming the uuid and keeping its cause.
 */
package org.alfresco.indexing.shared.exception;

public class CannotFetchNodeException extends LiveIndexingRuntimeException {
    public CannotFetchNodeException(String uuid, Throwable cause) {
        super("Cannot load node: " + uuid, cause);
    }
}

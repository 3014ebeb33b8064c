/*
 * Signals that no node exists for the given uuid; carries no cause.
 */
package org.alfresco.indexing.shared.exception;

public class NodeNotFoundException extends LiveIndexingRuntimeException {
    public NodeNotFoundException(String uuid) {
        super("Cannot find node: " + uuid);
    }
}

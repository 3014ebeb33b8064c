/*
 * Signals an unresolvable parent path; the message names both the node id and parent id.
 */
package org.alfresco.indexing.shared.exception;

public class UnableToResolvePathException extends LiveIndexingRuntimeException {
    public UnableToResolvePathException(String nodeId, String parentNodeId) {
        super("Cannot resolve path property for parent node " + parentNodeId + " of node " + nodeId);
    }
}

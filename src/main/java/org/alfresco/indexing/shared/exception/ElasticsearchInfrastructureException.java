/*
 * Failure to reach or talk to OpenSearch, keeping the underlying cause.
 */
package org.alfresco.indexing.shared.exception;

public class ElasticsearchInfrastructureException extends LiveIndexingRuntimeException {
    public ElasticsearchInfrastructureException(String message, Throwable cause) {
        super(message, cause);
    }
}

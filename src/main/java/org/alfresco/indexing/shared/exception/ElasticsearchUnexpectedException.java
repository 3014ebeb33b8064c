/*
 * OpenSearch rejected a request; only the message is kept.
 */
package org.alfresco.indexing.shared.exception;

public class ElasticsearchUnexpectedException extends LiveIndexingRuntimeException {
    public ElasticsearchUnexpectedException(String message) {
        super(message);
    }
}

/*
 * Immutable, JSON-mapped request metadata: modification time, source node reference, retry count,
 * plus an optional source label and transform send time. Jackson builds it through the
 * five-argument constructor, the shorter constructors default the optional fields to null, and
 * withNextRetryAttempt returns a changed copy instead of mutating.
 */
package org.alfresco.indexing.shared.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;

/**
 * Fields left null, typically source and transformSentAt, are omitted from the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
public class ClientData implements Serializable {

    /**
     * Boxed, yet never null, because every constructor chains to one taking a primitive long.
     */
    private final Long modifiedAt;
    private final String sourceNodeRef;
    private final int retryAttemptCount;
    private final String source;
    private final Long transformSentAt;

    @JsonCreator
    public ClientData(@JsonProperty("modifiedAt") long modifiedAt,
                      @JsonProperty("sourceNodeRef") String sourceNodeRef,
                      @JsonProperty("retryAttemptCount") int retryAttemptCount,
                      @JsonProperty("source") String source,
                      @JsonProperty("transformSentAt") Long transformSentAt) {
        this.modifiedAt = modifiedAt;
        this.sourceNodeRef = sourceNodeRef;
        this.retryAttemptCount = retryAttemptCount;
        this.source = source;
        this.transformSentAt = transformSentAt;
    }

    public ClientData(final long modifiedAt, final String sourceNodeRef, final int retryAttemptCount, final String source) {
        this(modifiedAt, sourceNodeRef, retryAttemptCount, source, null);
    }

    public ClientData(long modifiedAt, String sourceNodeRef, int retryAttemptCount) {
        this(modifiedAt, sourceNodeRef, retryAttemptCount, null, null);
    }

    /**
     * Copies every field with the count raised by one, so a count of 2 gives 3.
     */
    public ClientData withNextRetryAttempt() {
        return new ClientData(getModifiedAt(), getSourceNodeRef(), getRetryAttemptCount() + 1, this.source, this.transformSentAt);
    }

}

package org.alfresco.indexing.shared;

import java.util.Arrays;

/**
 * Statuses of the content transform, as held by the {@code cm:content.tr_status} property of a node.
 */
public enum TransformStatus {
    SUCCESS,
    FAILURE,
    UNSUPPORTED;

    public static boolean isValidStatus(String status) {
        return Arrays.stream(values()).anyMatch(value -> value.name().equals(status));
    }
}

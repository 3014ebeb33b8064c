/*
 * Classifies repository events as archive or permanent node deletions. Both public checks first
 * require the node-deleted event type, then read the node resource's permanently-deleted flag.
 * Only an explicit false counts as archive, so a missing flag, null data or a non-node resource
 * makes a deletion permanent.
 */
package org.alfresco.indexing.shared.utils;

import java.util.Optional;

import lombok.experimental.UtilityClass;

import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.EventType;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;

@UtilityClass
public final class DeletionTypeChecker {

    public static boolean isArchiveDelete(RepoEvent<?> event) {
        return isNodeDeleted(event) && Boolean.FALSE.equals(getIsPermanentlyDeleted(event));
    }

    // A deletion without an explicit "not permanent" flag counts as permanent.
    public static boolean isPermanentDelete(RepoEvent<?> event) {
        return isNodeDeleted(event) && !Boolean.FALSE.equals(getIsPermanentlyDeleted(event));
    }

    private static boolean isNodeDeleted(RepoEvent<?> event) {
        // A null event, or any other event type, gives false.
        return event != null && EventType.NODE_DELETED.getType().equals(event.getType());
    }

    private static Boolean getIsPermanentlyDeleted(RepoEvent<?> event) {
        // Optional.of throws on null, so callers reach this only after isNodeDeleted has ruled out
        // a null event; any null step yields null.
        return Optional.of(event)
                        .map(RepoEvent::getData)
                        .map(DataAttributes::getResource)
                        .filter(NodeResource.class::isInstance)
                        .map(NodeResource.class::cast)
                        .map(NodeResource::isPermanentlyDeleted)
                        .orElse(null);
    }
}

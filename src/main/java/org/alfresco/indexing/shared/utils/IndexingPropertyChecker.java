package org.alfresco.indexing.shared.utils;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.util.Objects;

import lombok.experimental.UtilityClass;

import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.EventType;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;

@UtilityClass
public final class IndexingPropertyChecker {

    static final String IS_INDEXED_PROPERTY = "cm:isIndexed";
    static final String IS_CONTENT_INDEXED_PROPERTY = "cm:isContentIndexed";

    /**
     * Checks if the node described in the event is a node that is indexable
     *
     * @param event - the repo event to check
     * @return true if the node is indexable, false otherwise
     */
    public static boolean isIndexed(RepoEvent<DataAttributes<NodeResource>> event) {
        return isPropertyTrueOrNotSet(event, IS_INDEXED_PROPERTY);
    }

    /**
     * Checks if the node described in the event is a node that is content indexable
     *
     * @param event - the repo event to check
     * @return true if the node is content indexable or false otherwise
     */
    public static boolean isContentIndexed(RepoEvent<DataAttributes<NodeResource>> event) {
        return isPropertyTrueOrNotSet(event, IS_CONTENT_INDEXED_PROPERTY);
    }

    /**
     * Checks if the node described in the event transitioned from being indexable to no longer being indexable
     *
     * @param event - the repo event to check
     * @return true if this was a node update that transitioned the node from being indexable to not being indexable,
     *         false otherwise.
     */
    public static boolean wasIndexed(RepoEvent<DataAttributes<NodeResource>> event) {
        return isNodeUpdatedWithPropertySetToFalse(event, IS_INDEXED_PROPERTY);
    }

    /**
     * Checks if the node described in the event transitioned from being content indexable to no longer being content indexable
     *
     * @param event - the repo event to check
     * @return true if this was a node update that transitioned the node from being content indexable to not being content indexable,
     *         false otherwise.
     */
    public static boolean wasContentIndexed(RepoEvent<DataAttributes<NodeResource>> event) {
        return isNodeUpdatedWithPropertySetToFalse(event, IS_CONTENT_INDEXED_PROPERTY);
    }

    private static boolean isPropertyTrueOrNotSet(RepoEvent<DataAttributes<NodeResource>> repoEvent, String property) {
        var resource = repoEvent.getData().getResource();
        Boolean propertyValue = (Boolean) resource.getProperties().getOrDefault(property, TRUE);
        return Objects.requireNonNull(propertyValue);
    }

    private static boolean isNodeUpdatedWithPropertySetToFalse(RepoEvent<DataAttributes<NodeResource>> event,
                                                               String propertyName) {
        if (!EventType.NODE_UPDATED.getType().equals(event.getType())) {
            return false;
        }
        // Either the property has changed its value from TRUE to FALSE
        return DataAttributesUtils.hasPropertyChanged(event.getData(), propertyName, TRUE, FALSE)
                // or the property was just added and set to FALSE
                || DataAttributesUtils.hasPropertyAdded(event.getData(), propertyName, FALSE);
    }

}

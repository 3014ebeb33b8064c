package org.alfresco.indexing.shared.utils;

import static java.util.Collections.emptyList;
import static java.util.Collections.emptySet;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toSet;
import static java.util.stream.Stream.of;
import static org.springframework.util.CollectionUtils.isEmpty;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

import org.alfresco.indexing.shared.TransformStatus;
import org.alfresco.repo.event.v1.model.AbstractNodeResource;
import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.EventType;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.alfresco.repo.event.v1.model.Resource;
import org.apache.camel.util.ObjectHelper;

/**
 * Utility class for extracting information from different resources.
 */
@UtilityClass
public final class ResourceTools {

    /**
     * Attempts to extract the transform status from the given RepoEvent.
     *
     * This method navigates through the elements of the event, specifically the data, resource, and properties to find the transform
     * status. It checks nulls and types to safely extract and validate the status value.
     *
     * @param repoEvent The repository event to extract the transform status from. This can be null, in which case the method will
     *            return {@link Optional#empty()}.
     * @return An {@link Optional} containing the transform status if it is present and valid. If any step of the extraction process
     *         fails, or if the status is not valid, it returns {@link Optional#empty()}.
     */
    public static Optional<String> extractTransformStatus(RepoEvent<? extends DataAttributes<? extends Resource>> repoEvent) {
        return ofNullable(repoEvent)
                // extract data
                .map(RepoEvent::getData)
                // extract resource (ex: NodeResource, ResourceBase)
                .map(DataAttributes::getResource)
                // check if the data is a node resource and extract the properties, otherwise return empty
                .filter(NodeResource.class::isInstance)
                .map(NodeResource.class::cast)
                // check that properties is not null
                .map(NodeResource::getProperties)
                // get the transform status, but if the value is null return empty
                .map(props -> props.get("cm:content.tr_status"))
                // make sure that the values is a string
                .filter(String.class::isInstance)
                .map(String.class::cast)
                // make sure the value is valid
                .filter(TransformStatus::isValidStatus);
    }

    /**
     * Determines whether an event indicates the deletion of a category.
     * @param event The event to check.
     * @return {@code true} if the event is a NODE_DELETED event for a node of type "cm:category", from the node type in the event's
     *         node resource; otherwise, {@code false}.
     */
    public static boolean isCategoryDelete(final RepoEvent<?> event) {
        var resource = (NodeResource) event.getData().getResource();
        return isEventOfType(event, EventType.NODE_DELETED) && "cm:category".equals(resource.getNodeType());
    }

    /**
     * Determines whether the categories for a node were updated as a result of the given event.
     * @param event The event to check for category updates.
     * @return {@code true} if the categories were updated by the event; otherwise, {@code false}.
     * @see ResourceTools#wasFieldUpdated(RepoEvent, Function)
     * @see ResourceTools#categoriesForNode(NodeResource)
     */
    public static boolean wereCategoriesUpdated (final RepoEvent<?> event) {
        return wasFieldUpdated(event, ResourceTools::categoriesForNode);
    }

    /**
     * Determines whether the primary hierarchy of a node was updated as result of the given event.
     * @param event The event to check for primary hierarchy updates.
     * @return {@code true} if the primary hierarchy or the name was updated by the event; otherwise, {@code false}.
     * @see ResourceTools#wasFieldUpdated(RepoEvent, Function)
     * @see NodeResource#getPrimaryHierarchy()
     */
    public static boolean wasPrimaryHierarchyUpdated (final RepoEvent<?> event) {
        boolean wasPrimaryHierarchyUpdated = wasFieldUpdated(event, AbstractNodeResource::getPrimaryHierarchy);
        boolean wasNameUpdated = wasFieldUpdated(event, NodeResource::getPrimaryAssocQName)
                || wasFieldUpdated(event, NodeResource::getName);
        return wasPrimaryHierarchyUpdated || wasNameUpdated;
    }

    /**
     * Determines whether the secondary parents of a node were updated as result of the given event.
     * @param event The event to check for secondary parents updates.
     * @return {@code true} if the secondary parents were updated by the event; otherwise, {@code false}.
     * @see ResourceTools#wasFieldUpdated(RepoEvent, Function)
     * @see NodeResource#getSecondaryParents()
     */
    public static boolean wereSecondaryParentsUpdated (final RepoEvent<?> event) {
        return wasFieldUpdated(event, ResourceTools::getSecondaryParents);
    }

    /**
     * Checks if the event is of a given type
     *
     * @param event - the event to check
     * @param type - the event type to check for
     * @return - true if the event matches the given type, false otherwise
     */
    public static boolean isEventOfType(final RepoEvent<?> event, final EventType type) {
        return type.getType().equals(event.getType());
    }

    public static Set<String> categoriesForNode(NodeResource nodeResource) {
        if(nodeResource == null) {
            return emptySet();
        }
        Map<String, ?> properties = nodeResource.getProperties();
        if((properties == null) || (properties.get("cm:categories") == null)) {
            return emptySet();
        }
        Object categories = properties.get("cm:categories");
        return categoriesFromPropertyValue(categories).collect(toSet());
    }

    /**
     * Checks whether a field was added or updated in the given event. The field is retrieved from the event's node resource using the provided Function.
     *  @param event - The RepoEvent to check the field in.
     * @param fieldGetter - The Function applied to the node resource to retrieve the field to check in the given event.
     * @return true if the field was updated or added in the given event, false otherwise.
     */
    public static boolean wasFieldUpdated(final RepoEvent<?> event, final Function<NodeResource, ?> fieldGetter) {

        if (isEventOfType(event, EventType.NODE_CREATED)) {
            var resource = (NodeResource) event.getData().getResource();
            var fieldValue = fieldGetter.apply(resource);

            return ObjectHelper.isNotEmpty(fieldValue);
        }

        if (isEventOfType(event, EventType.NODE_UPDATED)) {

            var resource = (NodeResource) event.getData().getResource();
            var resourceBefore = (NodeResource) event.getData().getResourceBefore();

            var fieldValue = fieldGetter.apply(resource);
            var fieldValueBefore = fieldGetter.apply(resourceBefore);

            return hasActuallyChanged(fieldValue, fieldValueBefore);
        }

        return false;
    }

    /**
     * Retrieves the secondary parents of a given node resource.
     * @param resource The node resource whose secondary parents are to be retrieved.
     * @return A list of secondary parents of the node resource. If no secondary parents are present,
     *         an empty list is returned.
     */
    private static List<String> getSecondaryParents (final NodeResource resource) {
        return isEmpty(resource.getSecondaryParents())
                ? emptyList()
                : resource.getSecondaryParents();

    }

    /**
     * Checks if a field has actually changed by comparing its current value with its previous value.
     * @param fieldValue the current value of the field.
     * @param fieldValueBefore the previous value of the field.
     * @return {@code true} if the field has changed (i.e., the previous value is not {@code null} and the current and previous values are different),
     *         {@code false} otherwise.
     */
    private static boolean hasActuallyChanged(Object fieldValue, Object fieldValueBefore) {
        return (fieldValueBefore != null) && !Objects.equals(fieldValue, fieldValueBefore);
    }

    /**
     * Converts a given category property value into a stream of strings, where each string represents a category ID.
     *
     * <p>This method can handle three types of input:
     * <ul>
     *   <li>A single string, which is treated as a single category ID
     *   <li>a Map, where the "id" key is expected to contain the category ID
     *   <li>Collection of strings or similar types of values, in which case the method processes each item according to these rules and collects the results into a single stream.
     * </ul>
     *
     * @param categories The category property value to convert. Can be a string, a Map with an "id" key, or a collection thereof.
     * @return A stream of strings representing the category IDs extracted from the input.
     * @throws UnsupportedOperationException If the input type is not supported.
     */
    private static Stream<String> categoriesFromPropertyValue(Object categories) {
        if(categories instanceof String) {
            return of((String)categories);
        } else if(categories instanceof Map) {
            return of((String)((Map<?, ?>)categories).get("id"));
        } else if(categories instanceof Collection) {
            return ((Collection<?>)categories).stream().flatMap(ResourceTools::categoriesFromPropertyValue);
        }
        throw new UnsupportedOperationException("Unsupported category property value: " + categories);
    }
}

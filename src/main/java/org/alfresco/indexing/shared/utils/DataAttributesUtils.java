package org.alfresco.indexing.shared.utils;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.NodeResource;

public final class DataAttributesUtils
{

    private DataAttributesUtils()
    {
    }

    /**
     * Return true if the value of the property has changed from a known value to a known value
     */
    public static boolean hasPropertyChanged(final DataAttributes dataAttributes, final String propertyName, final Object propertyValueBefore,
            final Object propertyValueNow)
    {
        Objects.requireNonNull(dataAttributes);
        Objects.requireNonNull(propertyName);
        Objects.requireNonNull(propertyValueBefore);
        Objects.requireNonNull(propertyValueNow);
        Object valueBefore = getPropertyValue((NodeResource) dataAttributes.getResourceBefore(), propertyName);
        Object valueNow = getPropertyValue((NodeResource) dataAttributes.getResource(), propertyName);
        return propertyValueBefore.equals(valueBefore) && propertyValueNow.equals(valueNow);
    }

    /**
     * Return true if the property was added
     */
    public static boolean hasPropertyAdded(final DataAttributes dataAttributes, final String propertyName, final Object propertyValue)
    {
        Objects.requireNonNull(dataAttributes);
        Objects.requireNonNull(propertyName);
        Objects.requireNonNull(propertyValue);
        Object valueBefore = getPropertyValue((NodeResource) dataAttributes.getResourceBefore(), propertyName);
        Object valueNow = getPropertyValue((NodeResource) dataAttributes.getResource(), propertyName);
        return valueBefore == null && propertyValue.equals(valueNow);
    }

    /**
     * Extracts the value of a property from the properties of a given resource.
     * 
     * @param resource
     *            the node resource to extract the property from; may be null
     * @param propertyName
     *            the name of the property to retrieve; must not be null
     * @return the value of the specified property within the resource's properties, or null if the
     *         resource is null, the resource's getProperties method returns null or the property
     *         does not exist
     */
    private static Object getPropertyValue(NodeResource resource, String propertyName)
    {
        if (resource == null || resource.getProperties() == null)
        {
            return null;
        }
        Map<String, Serializable> properties = resource.getProperties();
        return properties.get(propertyName);
    }
}

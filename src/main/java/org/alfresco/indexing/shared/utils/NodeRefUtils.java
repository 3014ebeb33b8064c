/*
 * Strips a leading store reference from a node reference string and leaves the trailing id; null
 * passes through.
 */
package org.alfresco.indexing.shared.utils;

import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class NodeRefUtils {

    // Matches a leading store reference such as "protocol://identifier/".
    private static final Pattern STORE_REF_PREFIX = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://[^/]+/");

    public static String extractUuid(String nodeRef) {
        if (nodeRef == null) {
            return null;
        }
        return STORE_REF_PREFIX.matcher(nodeRef).replaceFirst("");
    }
}

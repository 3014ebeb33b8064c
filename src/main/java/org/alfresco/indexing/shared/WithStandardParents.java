/*
 * Exposes a node's parents, which Node computes without its categories.
 */
package org.alfresco.indexing.shared;

import java.util.Set;

public interface WithStandardParents {
    Set<String> getStandardParents();
}

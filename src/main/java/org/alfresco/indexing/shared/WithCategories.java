/*
 * Exposes a node's categories, which Node merges into its parent set.
 */
package org.alfresco.indexing.shared;

import java.util.Set;

public interface WithCategories {
    Set<String> getCategories();
}

/*
 * Immutable node value built through the static of factory. Null hierarchy or secondary-parent
 * fields read as empty collections, and the parent set combines the first primary-hierarchy entry,
 * the secondary parents and the categories.
 */
package org.alfresco.indexing.shared;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@AllArgsConstructor(staticName = "of")
public class Node implements WithType, WithCategories, WithStandardParents {
    String id;
    String name;
    String type;
    List<String> primaryHierarchy;
    Set<String> secondaryParents;
    Set<String> categories;
    boolean isFolder;

    public List<String> getPrimaryHierarchy() {
        return primaryHierarchy != null ? primaryHierarchy : Collections.emptyList();
    }

    public Set<String> getSecondaryParents() {
        return secondaryParents != null ? secondaryParents : Collections.emptySet();
    }

    public Set<String> getParents() {
        // Returns a live Guava union view rather than a copy; categories must be non-null here,
        // because the union rejects a null set.
        return Sets.union(getStandardParents(), categories);
    }

    @Override
    public Set<String> getStandardParents() {
        // Only the first hierarchy element counts: hierarchy [a, b] with secondary parents {c}
        // gives {a, c}, and an empty hierarchy contributes nothing.
        return Stream.concat(getPrimaryHierarchy().stream().findFirst().stream(),
                     getSecondaryParents().stream())
                .collect(Collectors.toSet());
    }


}

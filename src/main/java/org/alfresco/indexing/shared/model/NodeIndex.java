/*
 * Immutable index entry for a node, with Lombok @Value supplying getters, equals and hashCode;
 * derived getters split parents and paths into standard and category sets.
 */
package org.alfresco.indexing.shared.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Value;

import org.alfresco.indexing.shared.WithCategories;
import org.alfresco.indexing.shared.WithStandardParents;
import org.alfresco.indexing.shared.WithType;

@Value
public class NodeIndex implements WithType, WithCategories, WithStandardParents {
    String id;
    String type;
    Set<String> parents;
    Set<String> categories;
    Set<String> standardAncestors;
    Set<String> paths;

    @Override
    public Set<String> getStandardParents() {
        // Works on a copy so the stored parents stay intact; parents {a,b} with categories {b}
        // gives {a}.
        Set<String> standardParents = new HashSet<>(parents);
        standardParents.removeAll(categories);
        return standardParents;
    }

    public Set<String> getStandardPaths() {
        // A category node gets the stored path set itself, unfiltered.
        if (WithType.isCategory(this)) {
            return getPaths();
        }
        return getPaths().stream()
                .filter(Predicate.not(NodeIndex::isCategoryPath))
                .collect(Collectors.toSet());
    }

    public Set<String> getCategoryPaths() {
        Collection<String> paths = getPaths();
        // With zero or one path this returns empty, even when that single path is a category path.
        if (paths.size() <= 1) {
            return Collections.emptySet();
        }
        return paths.stream()
                .filter(NodeIndex::isCategoryPath)
                .collect(Collectors.toSet());
    }

    /**
     * Classifies by a fixed prefix, so only paths under this category root count.
     */
    private static boolean isCategoryPath(String path) {
        return path.startsWith("/cm:categoryRoot/cm:generalclassifiable/");
    }

}

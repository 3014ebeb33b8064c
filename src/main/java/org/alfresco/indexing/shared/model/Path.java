/*
 * Immutable slash-delimited path with helpers to build child paths, strip namespace prefixes and
 * cut off the part below an ancestor, which withTail can graft onto another base path.
 */
package org.alfresco.indexing.shared.model;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.alfresco.indexing.shared.exception.ValidationException;
import org.alfresco.indexing.shared.utils.EnsureUtils;

@Value(staticConstructor = "of")
@NonFinal
public class Path {
    private static final String EMPTY_STRING = "";
    private static final String PATH_DELIMITER = "/";
    private static final String PREFIX_DELIMITER = ":";

    String path;

    public Path childPath(String childName) {
        return of(String.join(PATH_DELIMITER, path, childName));
    }

    public Path withTail(Tail tail) {
        return of(path + tail.getTail());
    }

    public String asString() {
        return path;
    }

    public String withoutNamespacePrefixes() {
        return removeNamespaces(path);
    }

    private String removeNamespaces(String path) {
        // Each segment loses its text up to the first colon; segments without a colon stay whole
        // because indexOf gives -1, so "/a:x/y" becomes "/x/y".
        return Arrays.stream(path.split(PATH_DELIMITER))
                .map(p -> p.substring(p.indexOf(PREFIX_DELIMITER) + 1))
                .collect(Collectors.joining(PATH_DELIMITER));
    }

    public boolean isAncestorOf(Path descendant) {
        // Requiring the delimiter stops "/a" counting as an ancestor of "/ab"; a path is its own
        // ancestor.
        return descendant.path.equals(path) || descendant.path.startsWith(path + PATH_DELIMITER);
    }

    public Tail calculateTail(Path descendant) {
        EnsureUtils.ensureThat(isAncestorOf(descendant),
                () -> ValidationException.of("Path %s is not ancestor of %s so it is not possible to calculate tail", this, descendant));

        // The ancestor is a prefix here, so the first match is that prefix: "/a" and "/a/b" give
        // tail "/b", and equal paths give an empty tail.
        return Tail.of(descendant.path.replaceFirst(Pattern.quote(path), EMPTY_STRING));
    }

    @Getter
    @EqualsAndHashCode
    @AllArgsConstructor(staticName = "of", access = AccessLevel.PRIVATE)
    public static class Tail {
        private final String tail;
    }

}

package org.alfresco.indexing.shared.opensearch.command;

import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

import org.alfresco.indexing.shared.model.Path;

/**
 * OpenSearch request to index path information.
 */
@Builder(builderClassName = "PathIndexRequestBuilder")
@Getter
@Accessors(fluent = true)
public class PathIndexCmd
{

    @NonNull
    private final String id;
    private final long updateTime;
    private final Set<String> parents;
    private final Set<String> categories;
    private final Set<String> standardAncestors;
    private final Set<String> categoryAncestors;
    private final Set<Path> paths;

    /**
     * A builder for an {@link PathIndexCmd}. Basically the same as a lombok'd builder, but
     * providing the bare minimum parameters
     * 
     * @param id
     *            The node Id
     * @param updateTime
     *            The time of the last update
     * @return The builder
     */
    public static PathIndexRequestBuilder of(String id, long updateTime)
    {
        return PathIndexCmd.builder().id(id).updateTime(updateTime);
    }

    public Optional<Set<String>> categories()
    {
        return Optional.ofNullable(categories);
    }

    public Optional<Set<String>> parents()
    {
        return Optional.ofNullable(parents);
    }

    public Optional<Set<Path>> paths()
    {
        return Optional.ofNullable(paths);
    }

    public Optional<Set<String>> standardAncestors()
    {
        return Optional.ofNullable(standardAncestors);
    }

    public Optional<Set<String>> categoryAncestors()
    {
        return Optional.ofNullable(categoryAncestors);
    }
}

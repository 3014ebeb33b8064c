/*
 * Unit tests for the static rules that classify repo events: whether an event needs path indexing,
 * which transform status it carries, what kind of delete it is, and whether the node is or was
 * indexed. Every event is parsed from single-quoted JSON through RepoEvents.event. Two helpers
 * wrap a resource or property snippet for the new state and the before state.
 */
package org.alfresco.indexing.shared.utils;

import static org.alfresco.indexing.shared.RepoEvents.event;
import static org.assertj.core.api.Assertions.assertThat;

import org.alfresco.indexing.shared.path.PathTools;
import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.junit.jupiter.api.Test;

class EventRulesTest {

    @Test
    void pathIndexingEvents() {
        // A create counts when primaryHierarchy lists an ancestor and not when the list is empty.
        assertThat(PathTools.isPathIndexingEvent(event("node.Created", "{'primaryHierarchy':['p1']}", null))).isTrue();
        assertThat(PathTools.isPathIndexingEvent(event("node.Created", "{'primaryHierarchy':[]}", null))).isFalse();
        // An update counts when name, primaryAssocQName, primaryHierarchy or secondaryParents
        // differs between the resource and its before state, and not when they match.
        assertThat(updated("'name':'b'", "'name':'a'")).isTrue();
        assertThat(updated("'primaryAssocQName':'cm:b'", "'primaryAssocQName':'cm:a'")).isTrue();
        assertThat(updated("'primaryHierarchy':['p2']", "'primaryHierarchy':['p1']")).isTrue();
        assertThat(updated("'secondaryParents':['s2']", "'secondaryParents':['s1']")).isTrue();
        assertThat(updated("'name':'a','primaryHierarchy':['p1']", "'name':'a','primaryHierarchy':['p1']")).isFalse();
        // a field the event does not say was there before is no change
        assertThat(updated("'name':'a'", "'id':'n1'")).isFalse();
        // Categories compare by id whether they come as plain strings or as objects with an id.
        // ['c1',{'id':'c2'}] and [{'id':'c1'},'c2'] both name c1 then c2, so they count as
        // unchanged, while adding c2 to ['c1'] is a change.
        assertThat(updated("'properties':{'cm:categories':'c2'}", "'properties':{'cm:categories':'c1'}")).isTrue();
        assertThat(updated("'properties':{'cm:categories':{'id':'c2'}}", "'properties':{'cm:categories':{'id':'c1'}}")).isTrue();
        assertThat(updated("'properties':{'cm:categories':['c1',{'id':'c2'}]}", "'properties':{'cm:categories':['c1']}")).isTrue();
        assertThat(updated("'properties':{'cm:categories':['c1',{'id':'c2'}]}", "'properties':{'cm:categories':[{'id':'c1'},'c2']}")).isFalse();
        // For deletes, the node type decides: cm:category counts and cm:folder does not.
        assertThat(PathTools.isPathIndexingEvent(event("node.Deleted", "{'nodeType':'cm:category'}", null))).isTrue();
        assertThat(PathTools.isPathIndexingEvent(event("node.Deleted", "{'nodeType':'cm:folder'}", null))).isFalse();
    }

    @Test
    void transformStatusIsExtractedWhenValid() {
        // SUCCESS is returned, DONE is not, and both a missing property and a null event give an
        // empty result.
        assertThat(ResourceTools.extractTransformStatus(event("node.Created", "{'properties':{'cm:content.tr_status':'SUCCESS'}}", null)))
                .contains("SUCCESS");
        assertThat(ResourceTools.extractTransformStatus(event("node.Created", "{'properties':{'cm:content.tr_status':'DONE'}}", null))).isEmpty();
        assertThat(ResourceTools.extractTransformStatus(event("node.Created", "{'properties':{}}", null))).isEmpty();
        assertThat(ResourceTools.extractTransformStatus(null)).isEmpty();
    }

    @Test
    void deletionTypes() {
        // permanentlyDeleted set to false marks an archive delete.
        RepoEvent<?> archived = event("node.Deleted", "{'permanentlyDeleted':false}", null);
        assertThat(DeletionTypeChecker.isArchiveDelete(archived)).isTrue();
        assertThat(DeletionTypeChecker.isPermanentDelete(archived)).isFalse();

        // With no permanentlyDeleted flag, isPermanentlyDeleted yields null, and the delete counts
        // as permanent, not archived.
        RepoEvent<?> unflagged = event("node.Deleted", "{'id':'n1'}", null);
        assertThat(DeletionTypeChecker.isArchiveDelete(unflagged)).isFalse();
        assertThat(DeletionTypeChecker.isPermanentDelete(unflagged)).isTrue();
        assertThat(DeletionTypeChecker.isPermanentDelete(event("node.Deleted", "{'permanentlyDeleted':true}", null))).isTrue();

        // The flag only matters on node.Deleted events, so an update is neither kind of delete.
        RepoEvent<?> updated = event("node.Updated", "{'permanentlyDeleted':false}", null);
        assertThat(DeletionTypeChecker.isArchiveDelete(updated)).isFalse();
        assertThat(DeletionTypeChecker.isPermanentDelete(updated)).isFalse();
    }

    @Test
    void indexingProperties() {
        // A node with no cm:isIndexed property counts as indexed.
        assertThat(IndexingPropertyChecker.isIndexed(properties("node.Created", "", null))).isTrue();
        assertThat(IndexingPropertyChecker.isIndexed(properties("node.Created", "'cm:isIndexed':true", null))).isTrue();
        assertThat(IndexingPropertyChecker.isIndexed(properties("node.Created", "'cm:isIndexed':false", null))).isFalse();
        assertThat(IndexingPropertyChecker.isContentIndexed(properties("node.Created", "'cm:isContentIndexed':false", null))).isFalse();

        // wasIndexed reads the before state of an update. true before counts, and so does an
        // absent value, shown by the empty before properties, while false before does not. A
        // create gives false even when a before state is present.
        assertThat(IndexingPropertyChecker.wasIndexed(properties("node.Updated", "'cm:isIndexed':false", "'cm:isIndexed':true"))).isTrue();
        assertThat(IndexingPropertyChecker.wasIndexed(properties("node.Updated", "'cm:isIndexed':false", ""))).isTrue();
        assertThat(IndexingPropertyChecker.wasIndexed(properties("node.Updated", "'cm:isIndexed':false", "'cm:isIndexed':false"))).isFalse();
        assertThat(IndexingPropertyChecker.wasIndexed(properties("node.Created", "'cm:isIndexed':false", ""))).isFalse();
        assertThat(IndexingPropertyChecker.wasContentIndexed(properties("node.Updated", "'cm:isContentIndexed':false", "'cm:isContentIndexed':true")))
                .isTrue();
    }

    /**
     * Both snippets are wrapped in braces and become the resource and resourceBefore of a
     * node.Updated event.
     */
    private static boolean updated(String resource, String before) {
        return PathTools.isPathIndexingEvent(event("node.Updated", "{%s}".formatted(resource), "{%s}".formatted(before)));
    }

    /**
     * An empty string still builds an empty properties object for the before state, while null
     * leaves resourceBefore null in the event JSON.
     */
    private static RepoEvent<DataAttributes<NodeResource>> properties(String type, String properties, String before) {
        return event(type, "{'properties':{%s}}".formatted(properties), before == null ? null : "{'properties':{%s}}".formatted(before));
    }
}

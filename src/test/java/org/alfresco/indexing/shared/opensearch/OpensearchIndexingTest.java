/*
 * Integration tests that drive the metadata, content and path ports through the example
 * application's Spring context against a live OpenSearch index. They read the results back either
 * through the read port or as raw documents. Metadata changes go in as repo events built from
 * JSON, and path changes go in as PathIndexCmd objects. Every test uses fresh random node ids, so
 * documents that other tests write to the shared index never affect its assertions.
 */
package org.alfresco.indexing.shared.opensearch;

import static org.alfresco.indexing.shared.RepoEvents.event;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.alfresco.example.LiveIndexingExample;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.RepoEvents;
import org.alfresco.indexing.shared.exception.ElasticsearchInfrastructureException;
import org.alfresco.indexing.shared.exception.ElasticsearchUnexpectedException;
import org.alfresco.indexing.shared.exception.NodeNotFoundException;
import org.alfresco.indexing.shared.model.ClientData;
import org.alfresco.indexing.shared.model.ElasticSearchTagDto;
import org.alfresco.indexing.shared.model.NodeIndex;
import org.alfresco.indexing.shared.model.Path;
import org.alfresco.indexing.shared.opensearch.adapter.OpensearchReader;
import org.alfresco.indexing.shared.opensearch.command.MetadataIndexCmd;
import org.alfresco.indexing.shared.opensearch.command.PathIndexCmd;
import org.apache.http.HttpHost;
import org.junit.jupiter.api.Test;
import org.opensearch.client.RestClient;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.core.GetResponse;
import org.opensearch.client.transport.rest_client.RestClientTransport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = LiveIndexingExample.class)
class OpensearchIndexingTest {

    @Autowired
    private ElasticsearchMetadataModifyPort metadataModifyPort;
    @Autowired
    private ElasticsearchPathModifyPort pathModifyPort;
    @Autowired
    private ElasticsearchContentModifyPort contentModifyPort;
    @Autowired
    private ElasticsearchReadPort readPort;
    @Autowired
    private OpenSearchClient openSearchClient;
    @Autowired
    private ElasticsearchProperties elasticsearchProperties;

    @Test
    void createdNodeIsWrittenAndReadBack() throws IOException {
        String id = newId();
        upsert(id, "node.Created", "'cm:name':'a.txt','cm:content.tr_status':'SUCCESS','cm:content':{'size':1}", null);

        // Property names are stored encoded, with ':' as %3A and '.' as %2E, so
        // cm:content.tr_status becomes cm%3Acontent%2Etr_status. The node type fills TYPE and the
        // event time in epoch millis fills METADATA_INDEXING_LAST_UPDATE. The cm:content object in
        // the event is not written to the cm%3Acontent field.
        assertThat(document(id))
                .containsEntry("cm%3Aname", "a.txt")
                .containsEntry("TYPE", "cm:content")
                .containsEntry("ALIVE", true)
                .containsEntry("METADATA_INDEXING_LAST_UPDATE", RepoEvents.TIME_MILLIS)
                .containsEntry("cm%3Acontent%2Etr_status", "SUCCESS")
                .doesNotContainKey("cm%3Acontent");
        assertThat(readPort.getById(id).getType()).isEqualTo("cm:content");
        // getTagName takes the encoded field name, not cm:name.
        assertThat(readPort.getTagName(new ElasticSearchTagDto(id, "cm%3Aname"))).contains("a.txt");
    }

    @Test
    void updatesRemoveWhatTheNodeNoLongerHas() throws IOException {
        String id = newId();
        upsert(id, "node.Created", "'cm:name':'a.txt','cm:title':'A'", null);
        // The first ClientData value, 5, is the one stored as CONTENT_INDEXING_LAST_UPDATE.
        contentModifyPort.upsertContent(new ClientData(5L, "workspace://SpacesStore/" + id, 0), "the text");
        assertThat(document(id)).containsEntry("cm%3Acontent", "the text").containsEntry("CONTENT_INDEXING_LAST_UPDATE", 5);

        // cm:title is in the before state but not in the new one, so it is dropped.
        // cm:isContentIndexed turning false removes the text added above.
        upsert(id, "node.Updated", "'cm:name':'b.txt','cm:isContentIndexed':false", "'cm:name':'a.txt','cm:title':'A','cm:isContentIndexed':true");
        assertThat(document(id)).containsEntry("cm%3Aname", "b.txt").doesNotContainKeys("cm%3Atitle", "cm%3Acontent");

        // Setting cm:isIndexed to false deletes the whole document instead of updating it, so the
        // raw read finds nothing.
        upsert(id, "node.Updated", "'cm:name':'b.txt','cm:isIndexed':false", "'cm:name':'b.txt'");
        assertThat(document(id)).isNull();
    }

    @Test
    void permissionUpdateUpsertsAndDeleteRemoves() throws IOException {
        String id = newId();
        // A permission update writes the node too and marks it ALIVE.
        upsert(id, "permission.Updated", "'cm:name':'a.txt'", null);
        assertThat(document(id)).containsEntry("ALIVE", true);

        // After a delete, the read port throws NodeNotFoundException instead of returning null.
        upsert(id, "node.Deleted", "'cm:name':'a.txt'", null);
        assertThat(document(id)).isNull();
        assertThatThrownBy(() -> readPort.getById(id)).isInstanceOf(NodeNotFoundException.class);
    }

    @Test
    void rejectedBulkItemFails() {
        // The first document stores test:conflict as text. The second sends an object under the
        // same field, that bulk item is refused, and the port reports the refusal as
        // ElasticsearchUnexpectedException.
        upsert(newId(), "node.Created", "'test:conflict':'text'", null);
        assertThatThrownBy(() -> upsert(newId(), "node.Created", "'test:conflict':{'an':'object'}", null))
                .isInstanceOf(ElasticsearchUnexpectedException.class);
    }

    @Test
    void pathUpsertsTouchOnlyTheGivenParts() throws IOException {
        String id = newId();
        pathModifyPort.upsertPath(PathIndexCmd.of(id, 7).parents(Set.of("p1")).categories(Set.of("c1"))
                .standardAncestors(Set.of("p1")).categoryAncestors(Set.of("c0")).paths(Set.of(Path.of("/app:home/cm:" + id))).build());
        // UNPREFIXED_PATH drops the namespace prefix of each element, so /app:home/cm:<id> becomes
        // /home/<id>. The second argument of PathIndexCmd.of, 7, lands in
        // PATH_INDEXING_LAST_UPDATE.
        assertThat(document(id))
                .containsEntry("PARENT", List.of("p1"))
                .containsEntry("cm%3Acategories", List.of("c1"))
                .containsEntry("PATH", List.of("/app:home/cm:" + id))
                .containsEntry("UNPREFIXED_PATH", List.of("/home/" + id))
                .containsEntry("STANDARD_ANCESTOR", List.of("p1"))
                .containsEntry("CATEGORY_ANCESTOR", List.of("c0"))
                .containsEntry("PATH_INDEXING_LAST_UPDATE", 7);

        // This command sets only parents, so p2 replaces p1 while the paths and categories from
        // the first command stay.
        pathModifyPort.upsertPathSync(PathIndexCmd.of(id, 8).parents(Set.of("p2")).build());
        NodeIndex node = readPort.getById(id);
        assertThat(node.getParents()).containsExactly("p2");
        assertThat(node.getPaths()).containsExactly("/app:home/cm:" + id);
        assertThat(node.getCategories()).containsExactly("c1");
    }

    @Test
    void descendantsArePagedWithoutTheNodeItself() {
        String root = "/app:home/cm:" + newId();
        // The root node gets its own random id, which never enters the descendants list, so the
        // subset checks below also show that the root is not returned.
        pathModifyPort.upsertPath(PathIndexCmd.of(newId(), 1).paths(Set.of(Path.of(root))).build());
        List<String> descendants = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            String id = newId();
            descendants.add(id);
            pathModifyPort.upsertPath(PathIndexCmd.of(id, 1).paths(Set.of(Path.of(root).childPath("cm:c" + i))).build());
        }
        // This sync upsert comes after the async ones and before the query. It carries no path
        // parts, so the first child keeps its path.
        pathModifyPort.upsertPathSync(PathIndexCmd.of(descendants.get(0), 2).build());

        PaginatedQuery<NodeIndex> query = readPort.getDescendantsByPath(root);
        List<NodeIndex> first = query.nextPage();
        List<NodeIndex> second = query.nextPage();
        // Twelve descendants come back as a page of 10, then a page of 2, then an empty page, and
        // the two pages share no id.
        assertThat(first).hasSize(10);
        assertThat(second).hasSize(2);
        assertThat(query.nextPage()).isEmpty();
        assertThat(first.stream().map(NodeIndex::getId)).doesNotContainAnyElementsOf(second.stream().map(NodeIndex::getId).toList());
        assertThat(first.stream().map(NodeIndex::getId).toList()).isSubsetOf(descendants);
        assertThat(second.stream().map(NodeIndex::getId).toList()).isSubsetOf(descendants);
    }

    @Test
    void unreachableOpenSearchIsAnInfrastructureFailure() {
        // Port 1 on localhost serves as an endpoint that does not answer. The reader is built by
        // hand on it, using the real properties.
        OpenSearchClient unreachable = new OpenSearchClient(new RestClientTransport(
                RestClient.builder(HttpHost.create("http://127.0.0.1:1")).build(), new JacksonJsonpMapper()));
        ElasticsearchReadPort reader = new OpensearchReader(unreachable, elasticsearchProperties);

        assertThatThrownBy(() -> reader.getById("any")).isInstanceOf(ElasticsearchInfrastructureException.class);
        assertThatThrownBy(() -> reader.getDescendantsByPath("/app:home").nextPage()).isInstanceOf(ElasticsearchInfrastructureException.class);
    }

    private void upsert(String id, String type, String properties, String propertiesBefore) {
        String node = "{'id':'%s','nodeType':'cm:content','properties':{%s}}";
        metadataModifyPort.upsertMetadata(new MetadataIndexCmd(event(type, node.formatted(id, properties),
                propertiesBefore == null ? null : node.formatted(id, propertiesBefore))));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<String, Object> document(String id) throws IOException {
        // The source is read as a plain Map, so numbers arrive as Jackson parses them: small
        // values such as 5 or 7 as Integer and the epoch millis as Long, which is what the
        // assertions above match. A missing document gives null, and the deletion checks rely on
        // that.
        GetResponse<Map> response = openSearchClient.get(get -> get.index(elasticsearchProperties.getIndexName()).id(id), Map.class);
        return response.found() ? response.source() : null;
    }

    private static String newId() {
        // Gives 32 hex characters, a UUID without its dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }
}

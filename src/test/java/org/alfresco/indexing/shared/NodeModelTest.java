/*
 * Plain unit checks, run without Spring, for the model and utility classes. They cover node-ref
 * uuid extraction, exponential backoff and its argument checks, and the guard helpers. They also
 * cover mapping index fields to a NodeIndex, the split between standard and category paths, Path
 * arithmetic, and Node parents. The last test builds a transform request whose client data travels
 * as JSON.
 */
package org.alfresco.indexing.shared;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatNoException;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.indexing.shared.exception.ValidationException;
import org.alfresco.indexing.shared.model.ClientData;
import org.alfresco.indexing.shared.model.NodeIndex;
import org.alfresco.indexing.shared.model.Path;
import org.alfresco.indexing.shared.model.TransformRequest;
import org.alfresco.indexing.shared.utils.EnsureUtils;
import org.alfresco.indexing.shared.utils.NodeRefUtils;
import org.alfresco.indexing.shared.utils.RetryUtils;
import org.junit.jupiter.api.Test;

class NodeModelTest {

    private static final String CATEGORY_PATH = "/cm:categoryRoot/cm:generalclassifiable/cm:Regions";

    @Test
    void nodeRefsAndRetryDelays() {
        // The uuid is the part after the last slash, whatever the store; a bare id is returned
        // unchanged, and null gives null.
        assertThat(NodeRefUtils.extractUuid("workspace://SpacesStore/n1")).isEqualTo("n1");
        assertThat(NodeRefUtils.extractUuid("archive://SpacesStore/n1")).isEqualTo("n1");
        assertThat(NodeRefUtils.extractUuid("n1")).isEqualTo("n1");
        assertThat(NodeRefUtils.extractUuid(null)).isNull();

        // The delay is initial times multiplier to the power (attempt - 1), capped at max: attempt
        // 3 gives 100*2^2 = 400, and attempt 5 gives 1600, capped to 1000.
        assertThat(RetryUtils.calculateExponentialBackoffDelay(1, 100, 2, 1000)).isEqualTo(100);
        assertThat(RetryUtils.calculateExponentialBackoffDelay(3, 100, 2, 1000)).isEqualTo(400);
        assertThat(RetryUtils.calculateExponentialBackoffDelay(5, 100, 2, 1000)).isEqualTo(1000);
        // Every argument must be positive, and each error message names the argument that failed.
        assertThatThrownBy(() -> RetryUtils.calculateExponentialBackoffDelay(0, 100, 2, 1000)).hasMessageContaining("retry attempt");
        assertThatThrownBy(() -> RetryUtils.calculateExponentialBackoffDelay(1, 0, 2, 1000)).hasMessageContaining("initial delay");
        assertThatThrownBy(() -> RetryUtils.calculateExponentialBackoffDelay(1, 100, 0, 1000)).hasMessageContaining("backoff multiplier");
        assertThatThrownBy(() -> RetryUtils.calculateExponentialBackoffDelay(1, 100, 2, 0)).hasMessageContaining("max delay");

        assertThatNoException().isThrownBy(() -> EnsureUtils.ensureNonNull("value", "missing"));
        // A null value raises ValidationException carrying exactly the given message.
        assertThatThrownBy(() -> EnsureUtils.ensureNonNull(null, "missing")).isInstanceOf(ValidationException.class).hasMessage("missing");
        // ensureThat throws whatever exception the supplier builds.
        assertThatThrownBy(() -> EnsureUtils.ensureThat(false, IllegalStateException::new)).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void indexPropertiesAreMappedToNodes() {
        // TYPE maps to the type, a single PARENT string becomes a set, and a categories list
        // becomes a set; the remaining sets are empty.
        NodeIndex plain = ElasticsearchPropertiesToNodeMapper.propertiesToNode("n1",
                Map.of("TYPE", "cm:folder", "PARENT", "p1", "cm:categories", List.of("c1", "c2")));
        assertThat(plain).isEqualTo(new NodeIndex("n1", "cm:folder", Set.of("p1"), Set.of("c1", "c2"), Set.of(), Set.of()));

        // The encoded field name is read as well, and a single string becomes a one-element set;
        // with no TYPE field the type is null.
        NodeIndex encoded = ElasticsearchPropertiesToNodeMapper.propertiesToNode("n1", Map.of("cm%3Acategories", "c1"));
        assertThat(encoded.getCategories()).containsExactly("c1");
        assertThat(encoded.getType()).isNull();

        // A value of the wrong JSON type for a known field is rejected rather than converted.
        assertThatThrownBy(() -> ElasticsearchPropertiesToNodeMapper.propertiesToNode("n1", Map.of("TYPE", 1)))
                .isInstanceOf(ValidationException.class);
        assertThatThrownBy(() -> ElasticsearchPropertiesToNodeMapper.propertiesToNode("n1", Map.of("PATH", 1)))
                .isInstanceOf(ValidationException.class);
    }

    @Test
    void standardAndCategoryPaths() {
        Set<String> paths = Set.of("/app:company_home/cm:a", CATEGORY_PATH + "/cm:a");
        // c1 is both a parent and a category, so it is left out of the standard parents; a path
        // under the category root counts as a category path.
        NodeIndex content = new NodeIndex("n1", "cm:content", Set.of("p1", "c1"), Set.of("c1"), Set.of(), paths);
        assertThat(content.getStandardParents()).containsExactly("p1");
        assertThat(content.getStandardPaths()).containsExactly("/app:company_home/cm:a");
        assertThat(content.getCategoryPaths()).containsExactly(CATEGORY_PATH + "/cm:a");

        // A category node's own path under the category root counts as a standard path, not a
        // category path.
        NodeIndex category = new NodeIndex("c1", "cm:category", Set.of(), Set.of(), Set.of(), Set.of(CATEGORY_PATH));
        assertThat(category.getStandardPaths()).containsExactly(CATEGORY_PATH);
        assertThat(category.getCategoryPaths()).isEmpty();
    }

    @Test
    void pathsAndTails() {
        Path parent = Path.of("/app:company_home/cm:a");
        Path child = parent.childPath("cm:b");
        assertThat(child.asString()).isEqualTo("/app:company_home/cm:a/cm:b");
        // The namespace prefix is stripped from every segment.
        assertThat(child.withoutNamespacePrefixes()).isEqualTo("/company_home/a/b");
        // The tail of child relative to parent is "/cm:b"; grafting it onto another path rebases
        // the child there.
        assertThat(Path.of("/app:other").withTail(parent.calculateTail(child)).asString()).isEqualTo("/app:other/cm:b");
        // The argument must lie under this path; the reverse order fails.
        assertThatThrownBy(() -> child.calculateTail(parent)).isInstanceOf(ValidationException.class);
        // Ancestry is checked by whole segments, so cm:ab is not under cm:a even though the string
        // starts the same.
        assertThat(parent.isAncestorOf(Path.of("/app:company_home/cm:ab"))).isFalse();
    }

    @Test
    void nodeParents() {
        // Standard parents merge the list and the first set, without "root" and the category c1;
        // getParents adds the category back.
        Node node = Node.of("n1", "a", "cm:content", List.of("p1", "root"), Set.of("s1"), Set.of("c1"), false);
        assertThat(node.getStandardParents()).containsExactlyInAnyOrder("p1", "s1");
        assertThat(node.getParents()).containsExactlyInAnyOrder("p1", "s1", "c1");
        // Null parent collections are treated as empty.
        assertThat(Node.of("n1", "a", "cm:content", null, null, Set.of(), false).getParents()).isEmpty();
    }

    @Test
    void transformRequestCarriesTheNodeAndClientData() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        // The source node ref and the other values are serialised to JSON into the request's
        // clientData string.
        ClientData clientData = new ClientData(5L, "workspace://SpacesStore/n1", 0);
        TransformRequest request = new TransformRequestBuilder("reply.queue", objectMapper).getTransformRequest("n1", clientData);

        assertThat(request.getNodeRef()).isEqualTo("n1");
        assertThat(request.getTargetMediaType()).isEqualTo("text/plain");
        assertThat(request.getReplyQueue()).isEqualTo("reply.queue");
        // Each request asks for plain text, with a transform timeout option of "20000".
        assertThat(request.getTransformOptions()).containsEntry("timeout", "20000");
        assertThat(objectMapper.readValue(request.getClientData(), ClientData.class).getSourceNodeRef()).isEqualTo("workspace://SpacesStore/n1");
    }
}

/*
 * Value object carrying a tag's identifier and its Alfresco qualified name.
 */
package org.alfresco.indexing.shared.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ElasticSearchTagDto {

    private String tagId;
    private String alfrescoQualifiedName;

}

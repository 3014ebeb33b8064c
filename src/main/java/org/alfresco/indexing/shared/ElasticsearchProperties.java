/*
 * Binds the elasticsearch-prefixed properties, loaded from shared.properties on the classpath as
 * UTF-8, into an index name and a retry-on-conflict count.
 */
package org.alfresco.indexing.shared;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ConfigurationProperties(prefix = "elasticsearch")
@PropertySource(value = "classpath:shared.properties", name = "Elasticsearch", encoding = "UTF-8")
@Getter
@Setter
@ToString
public class ElasticsearchProperties
{
    private String indexName;
    /**
     * Stays 0 when no value is bound.
     */
    private int retryOnConflict;
}

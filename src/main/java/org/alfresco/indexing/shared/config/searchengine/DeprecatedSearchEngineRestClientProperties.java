package org.alfresco.indexing.shared.config.searchengine;

import java.time.Duration;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The old connection settings, {@code spring.elasticsearch.rest.*}; each one that is set is used in place of its
 * {@link SearchEngineProperties} counterpart.
 */
@ConfigurationProperties(prefix = "spring.elasticsearch.rest")
@Getter
@Setter
@ToString(exclude = "password")
public class DeprecatedSearchEngineRestClientProperties {

    private List<String> uris;
    private String username;
    private String password;
    private Duration connectionTimeout;
    private Duration readTimeout;
}

package org.alfresco.indexing.shared.config.searchengine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Connection to the search engine (OpenSearch): {@code spring.elasticsearch.*}.
 */
@ConfigurationProperties(prefix = "spring.elasticsearch")
@Getter
@Setter
@ToString(exclude = "password")
public class SearchEngineProperties {

    public static final String AUTH_MODE_PROPERTY = "spring.elasticsearch.auth-mode";
    public static final String AUTH_MODE_BASIC = "basic";
    public static final String AUTH_MODE_AWS_IAM = "aws-iam";

    private List<String> uris = new ArrayList<>(List.of("http://localhost:9200"));
    private String username;
    private String password;
    private Duration connectionTimeout = Duration.ofSeconds(1);
    private Duration socketTimeout = Duration.ofSeconds(30);
    private String pathPrefix;
    /** {@code basic} (user name and password, the default) or {@code aws-iam} (requests signed with AWS credentials). */
    private String authMode = AUTH_MODE_BASIC;
    private String awsRegion;
    private String awsService = "es";
}

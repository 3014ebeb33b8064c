package org.alfresco.indexing.shared.config.searchengine;

import java.time.Duration;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the low-level REST client: {@code spring.elasticsearch.restclient.*}.
 */
@ConfigurationProperties(prefix = "spring.elasticsearch.restclient")
@Getter
@ToString
public class SearchEngineRestClientProperties {

    private final Sniffer sniffer = new Sniffer();

    @Getter
    @Setter
    @ToString
    public static class Sniffer {
        /** Interval between consecutive ordinary sniff executions. */
        private Duration interval = Duration.ofMinutes(5);
        /** Delay of a sniff execution scheduled after a failure. */
        private Duration delayAfterFailure = Duration.ofMinutes(1);
    }
}

/*
 * Holds a single boolean setting that Spring Boot binds from properties under the
 * alfresco.route.logging prefix.
 */
package org.alfresco.config.route;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Loaded by Spring Boot at startup.
 * Reads from shared.properties + any environment property overrides.
 */
@Configuration
@ConfigurationProperties(prefix = "alfresco.route.logging")
@PropertySource(value = "classpath:shared.properties", name = "RouteLogging", encoding = "UTF-8")
public class RouteLoggingProperties {

    /**
     * Stays false unless a property sets it; relaxed binding maps a key such as
     * alfresco.route.logging.log-exhausted-message-body onto this field through the setter.
     */
    private boolean logExhaustedMessageBody;

    public boolean isLogExhaustedMessageBody() {
        return logExhaustedMessageBody;
    }

    public void setLogExhaustedMessageBody(boolean logExhaustedMessageBody) {
        this.logExhaustedMessageBody = logExhaustedMessageBody;
    }

}

package org.alfresco.indexing.shared.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.jms.ConnectionFactory;

import java.util.Set;

import org.alfresco.config.validator.InactivePropertiesDetector;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.repo.event.databind.ObjectMapperFactory;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.camel.component.sjms.SjmsComponent;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.activemq.autoconfigure.ActiveMQConnectionDetails;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;

/**
 * Configuration class for shared ActiveMQ and ObjectMapper beans.
 * <p>
 * Provides:
 * <ul>
 *     <li>A primary {@link ObjectMapper} with custom configuration via {@link ObjectMapperFactory}</li>
 *     <li>Two distinct {@link SjmsComponent} beans ("sjms" and "consumer-sjms") with different connection factories</li>
 * </ul>
 */
@Configuration
@EnableConfigurationProperties(ElasticsearchProperties.class)
public class LiveIndexingSharedConfig {

    /**
     * Primary ObjectMapper instance for JSON serialization/deserialization.
     * <p>
     * Configured by {@link ObjectMapperFactory}.
     *
     * @return customized {@link ObjectMapper} instance
     */
    @Bean
    @Primary
    public ObjectMapper objectMapper() {
        return ObjectMapperFactory.createInstance();
    }

    /**
     * SJMS component using the injected {@link ConnectionFactory}.
     *
     * @param connectionFactory ActiveMQ/JMS connection factory
     * @return configured {@link SjmsComponent} for generic SJMS usage
     */
    @Bean(name = "sjms")
    public SjmsComponent sjmsComponent(ConnectionFactory connectionFactory) {
        SjmsComponent component = new SjmsComponent();
        component.setConnectionFactory(connectionFactory);
        return component;
    }

    /**
     * SJMS component explicitly bound to a dedicated {@link ActiveMQConnectionFactory}.
     * <p>
     * Uses connection details from {@link ActiveMQConnectionDetails}.
     *
     * @param activeMQConnectionDetails ActiveMQ connection configuration
     * @return configured {@link SjmsComponent} for consumer SJMS usage
     */
    @Bean("consumer-sjms")
    public SjmsComponent consumerSjmsComponent(ActiveMQConnectionDetails activeMQConnectionDetails) {
        SjmsComponent component = new SjmsComponent();
        ActiveMQConnectionFactory activeMQConnectionFactory = new ActiveMQConnectionFactory(activeMQConnectionDetails.getUser(),
                                                                                            activeMQConnectionDetails.getPassword(),
                                                                                            activeMQConnectionDetails.getBrokerUrl());
        component.setConnectionFactory(activeMQConnectionFactory);
        return component;
    }

    @Bean
    InactivePropertiesDetector inactivePropertiesDetector(Environment env, @Value("${alfresco.inactive.properties}")Set<String> inactiveProperties) {
        return new InactivePropertiesDetector(env, inactiveProperties);
    }

}

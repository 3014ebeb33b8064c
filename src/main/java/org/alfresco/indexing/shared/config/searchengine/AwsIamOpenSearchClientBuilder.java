/*
 * Builds an OpenSearch client that signs its requests with AWS IAM credentials, after checking
 * that the search-engine properties fit that mode. Callers set the properties, a credentials
 * provider, a JSON mapper and the hostname-verification flag through the with methods, then call
 * build. build parses and validates the configured URIs, then creates a URL-connection HTTP client
 * and an AWS SDK transport around it. The returned client owns that HTTP client and closes it
 * together with the transport.
 */
package org.alfresco.indexing.shared.config.searchengine;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.transport.OpenSearchTransport;
import org.opensearch.client.transport.aws.AwsSdk2Transport;
import org.opensearch.client.transport.aws.AwsSdk2TransportOptions;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.util.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.utils.AttributeMap;

@Slf4j
class AwsIamOpenSearchClientBuilder {

    private SearchEngineProperties properties;
    private ObjectProvider<AwsCredentialsProvider> awsCredentialsProvider;
    /**
     * Stays false unless set; build rejects true whenever the endpoint is https, which validation
     * already demands of every URI.
     */
    private boolean hostNameVerificationDisabled;
    private JacksonJsonpMapper jsonpMapper;

    static AwsIamOpenSearchClientBuilder builder() {
        return new AwsIamOpenSearchClientBuilder();
    }

    AwsIamOpenSearchClientBuilder withProperties(SearchEngineProperties properties) {
        this.properties = properties;
        return this;
    }

    AwsIamOpenSearchClientBuilder withAwsCredentialsProvider(ObjectProvider<AwsCredentialsProvider> awsCredentialsProvider) {
        this.awsCredentialsProvider = awsCredentialsProvider;
        return this;
    }

    AwsIamOpenSearchClientBuilder withHostNameVerificationDisabled(boolean hostNameVerificationDisabled) {
        this.hostNameVerificationDisabled = hostNameVerificationDisabled;
        return this;
    }

    AwsIamOpenSearchClientBuilder withJsonpMapper(JacksonJsonpMapper jsonpMapper) {
        this.jsonpMapper = jsonpMapper;
        return this;
    }

    /**
     * Throws NullPointerException at once if properties, the credentials provider or the mapper
     * was never set; the flag is not checked because false is a valid default. Validation runs
     * before any HTTP client is created, so a rejected configuration leaves nothing open to close.
     */
    ManagedAwsIamOpenSearchClient build() {
        Objects.requireNonNull(this.properties, "properties");
        Objects.requireNonNull(this.awsCredentialsProvider, "awsCredentialsProvider");
        Objects.requireNonNull(this.jsonpMapper, "jsonpMapper");

        List<URI> uris = getUris(this.properties);
        validateAwsIamConfiguration(this.properties, uris, this.hostNameVerificationDisabled);
        // Validation has left exactly one URI, so the first one is the only endpoint.
        URI uri = uris.get(0);

        if (log.isDebugEnabled()) {
            log.debug("Creating AWS IAM OpenSearch client for {} using signing service {} in region {}",
                    uri, this.properties.getAwsService(), this.properties.getAwsRegion());
        }

        // Timeouts come straight from the properties; this client is handed to the managed wrapper
        // below so that it is closed along with the transport.
        SdkHttpClient httpClient = UrlConnectionHttpClient.builder()
                .connectionTimeout(this.properties.getConnectionTimeout())
                .socketTimeout(this.properties.getSocketTimeout())
                .buildWithDefaults(AttributeMap.empty());
        // Only the host name of the URI reaches the transport; the region string becomes an SDK
        // Region, and the service name selects the signing service.
        OpenSearchTransport transport = new AwsSdk2Transport(
                httpClient,
                getTransportHost(uri),
                this.properties.getAwsService(),
                Region.of(this.properties.getAwsRegion()),
                createTransportOptions(this.jsonpMapper, this.awsCredentialsProvider));
        return new ManagedAwsIamOpenSearchClient(transport, httpClient);
    }

    AwsSdk2TransportOptions createTransportOptions(
            JacksonJsonpMapper mapper,
            ObjectProvider<AwsCredentialsProvider> awsCredentialsProvider) {
        AwsSdk2TransportOptions.Builder transportOptions = AwsSdk2TransportOptions.builder()
                .setMapper(mapper);
        // Credentials are set only if a provider bean is available; with none, the options carry
        // only the mapper.
        awsCredentialsProvider.ifAvailable(transportOptions::setCredentials);
        return transportOptions.build();
    }

    private void validateAwsIamConfiguration(
            SearchEngineProperties properties,
            List<URI> uris,
            boolean hostNameVerificationDisabled) {
        validateRequiredAwsProperties(properties);
        validateConfiguredUris(properties, uris);
        // Order matters: by this step every URI is already known to be https, so a true flag
        // always fails here.
        validateHostnameVerification(hostNameVerificationDisabled, uris);
        warnIgnoredBasicAuthCredentials(properties);
    }

    private void validateRequiredAwsProperties(SearchEngineProperties properties) {
        if (!StringUtils.hasText(properties.getAwsRegion())) {
            throw new IllegalStateException("Property spring.elasticsearch.aws-region is required when spring.elasticsearch.auth-mode=aws-iam");
        }
        if (!StringUtils.hasText(properties.getAwsService())) {
            throw new IllegalStateException("Property spring.elasticsearch.aws-service must not be blank when spring.elasticsearch.auth-mode=aws-iam");
        }
    }

    private void validateConfiguredUris(SearchEngineProperties properties, List<URI> uris) {
        // An empty list never reaches this point because getUris throws first, so passing this
        // check leaves exactly one URI.
        if (uris.size() > 1) {
            throw new IllegalStateException("Property spring.elasticsearch.uris must contain exactly one endpoint when spring.elasticsearch.auth-mode=aws-iam");
        }
        if (!uris.stream().allMatch(this::isHttps)) {
            throw new IllegalStateException("Property spring.elasticsearch.uris must use https when spring.elasticsearch.auth-mode=aws-iam");
        }
        if (StringUtils.hasText(properties.getPathPrefix())) {
            throw new IllegalStateException("Property spring.elasticsearch.path-prefix is not supported when spring.elasticsearch.auth-mode=aws-iam");
        }
    }

    private void validateHostnameVerification(boolean hostNameVerificationDisabled, List<URI> uris) {
        if (hostNameVerificationDisabled && usesHttps(uris)) {
            throw new IllegalStateException("Property client.ssl.hostname-verification-disabled=true is not supported when spring.elasticsearch.auth-mode=aws-iam over HTTPS");
        }
    }

    private void warnIgnoredBasicAuthCredentials(SearchEngineProperties properties) {
        // Only the username is checked; a password set without a username produces no warning.
        if (StringUtils.hasText(properties.getUsername())) {
            log.warn("AWS IAM client path ignores spring.elasticsearch.username and spring.elasticsearch.password");
        }
    }

    /**
     * Parses each configured string and rejects any value lacking either a scheme or a host; for
     * example "localhost:9200" parses with scheme "localhost" and no host, so it fails. Syntax
     * errors from URI.create are rethrown as IllegalStateException, so every configuration error
     * here has one exception type.
     */
    List<URI> getUris(SearchEngineProperties properties) {
        List<String> uriValues = properties.getUris();
        if (uriValues == null || uriValues.isEmpty()) {
            throw new IllegalStateException("Property spring.elasticsearch.uris must contain at least one endpoint");
        }
        try {
            List<URI> uris = new ArrayList<>(uriValues.size());
            for (String uriValue : uriValues) {
                URI uri = URI.create(uriValue);
                if (!StringUtils.hasText(uri.getScheme()) || !StringUtils.hasText(uri.getHost())) {
                    throw new IllegalStateException("Invalid URI configured in spring.elasticsearch.uris: " + uriValue);
                }
                uris.add(uri);
            }
            // Unmodifiable, so callers cannot change the validated list.
            return Collections.unmodifiableList(uris);
        } catch (IllegalArgumentException ex) {
            throw new IllegalStateException("Invalid URI configured in spring.elasticsearch.uris", ex);
        }
    }

    private boolean usesHttps(List<URI> uris) {
        return uris.stream().anyMatch(uri -> "https".equalsIgnoreCase(uri.getScheme()));
    }

    private boolean isHttps(URI uri) {
        return "https".equalsIgnoreCase(uri.getScheme());
    }

    String getTransportHost(URI uri) {
        if (!StringUtils.hasText(uri.getHost())) {
            throw new IllegalStateException("Invalid URI configured in spring.elasticsearch.uris: " + uri);
        }
        return uri.getHost();
    }

    static class ManagedAwsIamOpenSearchClient extends OpenSearchClient implements AutoCloseable {

        private final AutoCloseable managedHttpClient;
        private final AtomicBoolean closed = new AtomicBoolean();

        ManagedAwsIamOpenSearchClient(OpenSearchTransport transport, AutoCloseable managedHttpClient) {
            super(transport);
            this.managedHttpClient = managedHttpClient;
        }

        @Override
        public void close() throws Exception {
            // Makes close idempotent: only the first call flips the flag, and later calls return
            // at once.
            if (!this.closed.compareAndSet(false, true)) {
                return;
            }
            IOException transportCloseException = null;
            // The transport is closed first and its IOException is held, so the HTTP client still
            // gets closed. If both fail, the HTTP client's exception is attached as suppressed to
            // the transport's; if only the HTTP client fails, its exception is thrown as is.
            try {
                _transport().close();
            } catch (IOException exception) {
                transportCloseException = exception;
            }
            try {
                this.managedHttpClient.close();
            } catch (Exception exception) {
                if (transportCloseException == null) {
                    throw exception;
                }
                transportCloseException.addSuppressed(exception);
            }
            if (transportCloseException != null) {
                throw transportCloseException;
            }
        }

        /**
         * Reports true once close has been called, even if that close threw.
         */
        boolean isClosed() {
            return this.closed.get();
        }
    }
}

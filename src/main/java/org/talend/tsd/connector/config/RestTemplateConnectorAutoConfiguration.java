/*
 * Spring configuration that wires the chain used to fetch artifacts over HTTP, active only when
 * the property tsd.resttemplate.connector.enabled is "true" and RestTemplateConnectorProperties is
 * on the classpath. A RestTemplate is backed by an Apache client that follows redirects but drops
 * the Authorization header on them. That template feeds the SemanticBundlesApi and the HttpClient,
 * and the HttpClient feeds the jar client. The artifact service then combines the jar client with
 * the JarService and RandomFolderNameProvider from the context. Each bean is skipped when the
 * context already holds one of the same type, so an application can replace any link.
 */
package org.talend.tsd.connector.config;

import javax.inject.Named;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;
import org.talend.tsd.artifact.client.api.SemanticBundlesApi;
import org.talend.tsd.maven.connector.resttemplate.client.HttpClient;
import org.talend.tsd.maven.connector.resttemplate.config.RestTemplateConnectorConfig;
import org.talend.tsd.maven.connector.resttemplate.config.RestTemplateConnectorProperties;
import org.talend.tsd.maven.connector.resttemplate.service.RestTemplateArtifactService;
import org.talend.tsd.maven.connector.resttemplate.service.RestTemplateJarClient;
import org.talend.tsd.maven.connector.service.JarService;
import org.talend.tsd.utils.RandomFolderNameProvider;

@ConditionalOnProperty(value = "tsd.resttemplate.connector.enabled", havingValue = "true")
@ConditionalOnClass(RestTemplateConnectorProperties.class)
@Configuration
@EnableConfigurationProperties(RestTemplateConnectorProperties.class)
public class RestTemplateConnectorAutoConfiguration {

    /**
     * Custom RestTemplate that follows redirect without transmitting the Auth headers.
     * The auth headers are removed during the redirect only.
     *
     * @return custom RestTemplate
     */
    @Bean("RestTemplateRedirectWithoutAuthorization")
    @ConditionalOnMissingBean
    public RestTemplate restTemplateFollowRedirect() {
        // The Apache client carries the redirect rule, and the request factory makes RestTemplate
        // send its calls through it.
        CloseableHttpClient client = clientWithoutAuthorizationHeaderOnRedirect();

        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(client);

        RestTemplate restTemplate = new RestTemplate(requestFactory);

        // DefaultResponseErrorHandler makes 4xx and 5xx responses raise exceptions instead of
        // being returned.
        restTemplate.setErrorHandler(new DefaultResponseErrorHandler());

        return restTemplate;
    }

    private CloseableHttpClient clientWithoutAuthorizationHeaderOnRedirect() {
        // useSystemProperties lets JVM settings such as proxy properties shape the client.
        return HttpClientBuilder.create()
                .useSystemProperties()
                .setRedirectStrategy(
                        new DefaultRedirectStrategy() {
                            @Override
                            public boolean isRedirected(HttpRequest request,
                                    HttpResponse response, HttpContext context) throws ProtocolException {
                                // The parent strategy still decides whether a response is a
                                // redirect, and the header is removed only when it says yes.
                                // Example: a 302 answer is followed without Authorization, while a
                                // 200 leaves the request and its credentials untouched.
                                if (super.isRedirected(request, response, context)) {
                                    // Keep going with redirect deleting Authorization
                                    request.removeHeaders("Authorization");
                                    return true;
                                }
                                return false;
                            }
                        }
                ).build();
    }

    /**
     * Instantiates a #SemanticBundleApi with a custom rest template that does not send the Authorization header when a redirection occurs.
     * @param restTemplate the rest template without auth headers on redirect
     * @param properties the connector properties
     * @return the #SemanticBundleApi
     */
    @Bean
    @ConditionalOnMissingBean
    public SemanticBundlesApi semanticBundlesApi(
            @Named("RestTemplateRedirectWithoutAuthorization") RestTemplate restTemplate,
            RestTemplateConnectorProperties properties) {
        // Takes the redirect-aware template by bean name so that another RestTemplate in the
        // context is not injected instead.
        return RestTemplateConnectorConfig.semanticBundlesApi(restTemplate, properties);
    }

    @Bean
    @ConditionalOnMissingBean
    public HttpClient httpClient(
            @Named("RestTemplateRedirectWithoutAuthorization") RestTemplate restTemplate,
            RestTemplateConnectorProperties prop, SemanticBundlesApi semanticBundlesApi) {
        // Shares the same template and bundles API, so its calls also drop Authorization on
        // redirect.
        return new HttpClient(restTemplate, prop, semanticBundlesApi);
    }

    @Bean
    @ConditionalOnMissingBean
    public RestTemplateJarClient jarProvider(HttpClient httpClient,
            RestTemplateConnectorProperties properties) {
        return new RestTemplateJarClient(httpClient, properties);
    }

    @Bean
    @ConditionalOnMissingBean
    public RestTemplateArtifactService restTemplateArtifactService(
            RestTemplateConnectorProperties connectorProp, JarService jarService,
            RandomFolderNameProvider randomFolderNameProvider, RestTemplateJarClient jarProvider) {
        // JarService and RandomFolderNameProvider are not created here and must already exist as
        // beans.
        return new RestTemplateArtifactService(jarService, connectorProp, jarProvider,
                randomFolderNameProvider, null);
    }

}

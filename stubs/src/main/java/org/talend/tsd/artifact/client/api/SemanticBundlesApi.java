// Stand-in for the generated client of the semantic-bundle service, which no registry serves. Its one
// call asks for the presigned URL of a bundle version, sending the bearer token.
package org.talend.tsd.artifact.client.api;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class SemanticBundlesApi {

    private final RestTemplate restTemplate;

    private final String basePath;

    private final String bearerToken;

    public SemanticBundlesApi(RestTemplate restTemplate, String basePath, String bearerToken) {
        this.restTemplate = restTemplate;
        this.basePath = basePath;
        this.bearerToken = bearerToken;
    }

    /** GET {basePath}/semantic-bundles/{version}/presignedUrl; the answer's Location names the bundle. */
    public ResponseEntity<Void> preSignedUrlWithHttpInfo(Long version) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(bearerToken);
        return restTemplate.exchange(basePath + "/semantic-bundles/{version}/presignedUrl", HttpMethod.GET,
                new HttpEntity<>(headers), Void.class, version);
    }
}

/*
 * Downloads a jar over HTTP into a folder and opens it as a JarFile, and asks the semantic bundles
 * API for a presigned location. download picks a fixed file name under the given folder and
 * creates any missing parent folders. It then lets RestTemplate send the configured token as a
 * bearer header and stream the response body into that file through a callback and extractor pair.
 * Any failure in the request, the file creation or the jar opening reaches the caller as
 * JarDownloadException.
 */
package org.talend.tsd.maven.connector.resttemplate.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import javax.annotation.Nonnull;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;
import org.talend.tsd.artifact.client.api.SemanticBundlesApi;
import org.talend.tsd.maven.connector.exception.JarException;
import org.talend.tsd.maven.connector.resttemplate.config.RestTemplateConnectorProperties;
import org.talend.tsd.maven.connector.resttemplate.exception.JarDownloadException;

public class HttpClient {

    private final RestTemplate restTemplate;

    private final RestTemplateConnectorProperties properties;

    private final SemanticBundlesApi semanticBundlesApi;

    public HttpClient(RestTemplate restTemplate, RestTemplateConnectorProperties properties,
            SemanticBundlesApi semanticBundlesApi) {
        this.restTemplate = restTemplate;
        this.properties = properties;
        this.semanticBundlesApi = semanticBundlesApi;
    }

    /**
     * The preSigned string is used directly as the GET URL.
     */
    public JarFile download(final String preSigned, @Nonnull final Path tmpFolder) {
        // Because the extractor uses Files.createFile, the folder must not already hold a
        // semanticIndex.jar, or the download fails with FileAlreadyExistsException.
        final Path destinationFile = tmpFolder.resolve("semanticIndex.jar");
        ensureParentFolderExist(destinationFile);
        try {
            // execute returns whatever the extractor returns, so the result is the written file,
            // or null if no extractor result came back.
            File file = restTemplate.execute(preSigned, HttpMethod.GET,
                    getRequestCallback(properties.getPat()), fileResponseExtractor(destinationFile));
            return toJarFile(file);
        } catch (Exception e) {
            throw new JarDownloadException(e);
        }
    }

    private RequestCallback getRequestCallback(String bearer) {
        return request -> request.getHeaders().setBearerAuth(bearer);
    }

    private ResponseExtractor<File> fileResponseExtractor(Path destinationFile) {
        return clientHttpResponse -> {
            // createFile fails rather than overwrite an existing file.
            File ret =  Files.createFile(destinationFile).toFile();
            try (FileOutputStream out = new FileOutputStream(ret)) {
                StreamUtils.copy(clientHttpResponse.getBody(), out);
            }
            return ret;
        };
    }

    private JarFile toJarFile(File file) throws IOException {
        if (null == file) {
            throw new JarDownloadException("Failed to download");
        }
        return new JarFile(file);
    }

    private void ensureParentFolderExist(Path jarFile) {
        final Path parentFolder = jarFile.getParent();
        if (!Files.exists(parentFolder)) {
            try {
                Files.createDirectories(parentFolder);
            } catch (IOException e) {
                throw new JarException("Can't create parent folder", e);
            }
        }
    }

    /**
     * The URL is read from the Location header, so this returns null when the response has no such
     * header.
     */
    public URI getPreSigned(long version) {
        ResponseEntity<Void> response = semanticBundlesApi.preSignedUrlWithHttpInfo(version);
        return response.getHeaders().getLocation();
    }

}

/*
 * Declares how a jar is fetched into a given folder and how a built jar is published, timing each
 * call under its own Micrometer metric name.
 */
package org.talend.tsd.maven.connector.repository;

import io.micrometer.core.annotation.Timed;

import java.nio.file.Path;
import java.util.jar.JarFile;

import javax.annotation.Nonnull;

import org.talend.tsd.maven.connector.domain.ArtifactDetails;

public interface JarClient {

    /**
     * ArtifactService closes the returned JarFile with try-with-resources once it is done with it.
     */
    @Timed("tsd_download")
    JarFile findOne(@Nonnull final ArtifactDetails artifactDetails, @Nonnull final Path tmpFolder);

    @Timed("tsd_publish")
    void publish(@Nonnull final ArtifactDetails artifactDetails, @Nonnull final Path jarPath,
            @Nonnull final Path temporaryFolder);
}

/*
 * Coordinates building, publishing and fetching artifact jars through JarService and a JarClient.
 * packageAndPush zips a content folder into a jar named from the group id and version, placed in a
 * random temporary folder under the repo folder. It then publishes that jar and records its size
 * in a gauge. getAndExtract fetches a jar into either a fixed m2 folder or a fresh random folder,
 * depending on useFolderAsM2, and unpacks it into the caller's folder. downloadJar instead keeps
 * the downloaded jar, moving it to a name built from the group id and version. The class is
 * abstract but declares no abstract methods.
 */
package org.talend.tsd.maven.connector.service;

import io.micrometer.core.annotation.Timed;
import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.tsd.maven.connector.config.ConnectorProperties;
import org.talend.tsd.maven.connector.domain.ArtifactDetails;
import org.talend.tsd.maven.connector.exception.JarException;
import org.talend.tsd.maven.connector.repository.JarClient;
import org.talend.tsd.utils.RandomFolderNameProvider;
import org.talend.tsd.utils.TemporaryFolder;

public abstract class ArtifactService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final JarService jarService;

    private final ConnectorProperties properties;

    private final JarClient jarClient;

    private final RandomFolderNameProvider randomFolderNameProvider;

    /**
     * Holds the size in bytes of the last published jar, as reported by the tsd_jar_size gauge.
     */
    private final AtomicLong jarSizeMetric;

    public ArtifactService(JarService jarService, ConnectorProperties properties, JarClient jarClient,
            RandomFolderNameProvider randomFolderNameProvider, MeterRegistry meterRegistry) {
        this.jarService = jarService;
        this.properties = properties;
        this.jarClient = jarClient;
        this.randomFolderNameProvider = randomFolderNameProvider;

        // MeterRegistry.gauge returns the state object it watches, so setting this field updates
        // the gauge. Without a registry, a plain AtomicLong keeps publishJar working.
        jarSizeMetric = meterRegistry != null ? meterRegistry.gauge("tsd_jar_size", new AtomicLong(0))
                : new AtomicLong(0);
    }

    public void packageAndPush(ArtifactDetails artifactDetails, Path contentFolder) {
        log.debug("Package and publish {} - {}", artifactDetails, contentFolder);
        // The folder is released by try-with-resources only after the jar is built and published.
        try (TemporaryFolder temporaryFolder = randomFolderNameProvider.newOne(properties.getTemporaryRepoFolder())) {
            // Example: group id org.acme with version 1.2 gives org.acme-1.2.jar.
            Path jarFile = temporaryFolder
                    .resolve(artifactDetails.getGroupId() + "-" + artifactDetails.getVersion() + ".jar");
            jarService.toJar(jarFile, contentFolder);
            publishJar(artifactDetails, jarFile, temporaryFolder);
        }
    }

    /**
     * The size is read after publishing, so the jar must still exist at jarFile. If it can't be
     * opened, the error is only logged and the gauge keeps its previous value.
     */
    public void publishJar(ArtifactDetails artifactDetails, Path jarFile, TemporaryFolder temporaryFolder) {
        jarClient.publish(artifactDetails, jarFile, temporaryFolder.asPath());
        try (final FileChannel jar = FileChannel.open(jarFile)) {
            jarSizeMetric.set(jar.size());
        } catch (IOException e) {
            log.error("File not found, no metrics to push.", e);
        }
    }

    /**
     * Same as publishJar.
     */
    public void uploadJar(ArtifactDetails artifactDetails, Path jarFile, TemporaryFolder temporaryFolder) {
        publishJar(artifactDetails, jarFile, temporaryFolder);
    }

    @Timed("tsd_get_and_extract")
    public void getAndExtract(ArtifactDetails artifactDetails, TemporaryFolder targetFolder) {
        log.debug("Download artifact " + artifactDetails);
        if (properties.useFolderAsM2) {
            useM2(artifactDetails, targetFolder);
        } else {
            useTemporaryFolder(artifactDetails, targetFolder);
        }

    }

    /**
     * Find the Jar and extract into target folder
     * @param artifactDetails the artifact
     * @param targetFolder the target path
     */
    private void useTemporaryFolder(ArtifactDetails artifactDetails, TemporaryFolder targetFolder) {
        try (TemporaryFolder temporaryFolder = randomFolderNameProvider
                .newOne(properties.getTemporaryRepoFolder())) {
            // The inner try closes the jar before the temporary folder it was downloaded into is
            // closed.
            try (final JarFile jar = jarClient.findOne(artifactDetails, temporaryFolder.asPath())) {
                jarService.extract(jar, targetFolder.asPath());
            }
        } catch (IOException e) {
            log.error("Jar access error", e);
            throw new JarException("Jar access error", e);
        }
    }

    /**
     * Download a Jar into the target folder path
     * @param artifactDetails the artifact
     * @param targetFolder the target path
     * @return the jar path
     */
    public Path downloadJar(ArtifactDetails artifactDetails, TemporaryFolder targetFolder) {
        // The jar is first fetched into targetFolder itself; with HttpClient its file name is
        // semanticIndex.jar.
        String name = download(artifactDetails, targetFolder);

        // Files.move below has no options, so it fails if a jar with this name already exists in
        // the folder.
        Path jarPath = targetFolder
                .resolve(artifactDetails.getGroupId() + "-" + artifactDetails.getVersion() + ".jar");

        Path sourceFile = Paths.get(name);
        try {
            Path ret = Files.move(sourceFile, jarPath);
            log.debug("Successfully copied jar file in path" + ret);
            return jarPath;
        } catch (IOException e) {
            log.error("Copy of jar has failed", e);
            throw new JarException("Copy of jar has failed", e);
        }
    }

    private String download(ArtifactDetails artifactDetails, TemporaryFolder targetFolder) {
        try (final JarFile jar = jarClient.findOne(artifactDetails, targetFolder.asPath())) {
            // getName gives the path of the downloaded file. The jar is closed on return, so its
            // handle is released before the move.
            return jar.getName();
        } catch (IOException e) {
            log.error("Downloading of jar has failed", e);
            throw new JarException("Downloading of jar has failed", e);
        }
    }

    private void useM2(ArtifactDetails artifactDetails, TemporaryFolder targetFolder) {
        // This folder is the same on every call (repo folder + "/m2"), unlike the random folder
        // used by useTemporaryFolder.
        final Path m2Path = Paths.get(properties.getTemporaryRepoFolder()).resolve("m2");
        try (TemporaryFolder temporaryFolder = new TemporaryFolder(m2Path)) {
            try (final JarFile jar = jarClient.findOne(artifactDetails, temporaryFolder.asPath())) {
                jarService.extract(jar, targetFolder.asPath());
            }
        } catch (IOException e) {
            log.error("Jar access error", e);
            throw new JarException("Jar access error", e);
        }
    }

}

/*
 * Packs a folder tree into a jar and unpacks a jar into a folder. toJar walks the content folder
 * recursively. It writes a directory entry ending in "/" for each folder before that folder's
 * children, and one entry per file, naming entries relative to the content folder and stamping
 * them with last-modified times. extract resolves each entry under the target folder, refuses any
 * that normalize outside it, creates parent folders and copies file entries. I/O failures surface
 * as JarException.
 */
package org.talend.tsd.maven.connector.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.tsd.maven.connector.exception.JarException;

public class JarService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Jar entry names use "/" whatever the platform file separator is.
     */
    public static final String JAR_SEPARATOR = "/";

    public void toJar(Path jarFile, Path content) {
        ensureParentFolderExist(jarFile);
        try (JarOutputStream output = new JarOutputStream(new FileOutputStream(jarFile.toFile()))) {
            // Top-level items get an empty prefix, so the content folder itself is not an entry.
            // listFiles returns null if content is not a readable directory, which leaves an empty
            // jar.
            final File[] files = content.toFile().listFiles();
            if (null != files) {
                for (File file : files) {
                    addToJar(output, file, "");
                }
            }
        } catch (IOException e) {
            throw new JarException("To jar error", e);
        }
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

    private void addToJar(JarOutputStream output, File file, String filePath) {
        if (file.isDirectory()) {
            addFolder(filePath, file, output);
        } else {
            addFile(filePath, file, output);
        }
    }

    private void addFile(String filePath, File file, JarOutputStream output) {
        log.debug("Add file {}{}", filePath, file.getName());
        JarEntry entry = toJarEntry(filePath, file);
        try {
            output.putNextEntry(entry);
            writeFile(file, output);
        } catch (IOException e) {
            throw new JarException("Write jar error", e);
        }
    }

    private JarEntry toJarEntry(String filePath, File file) {
        // Example: prefix "a/b/" and file c.txt give the entry "a/b/c.txt".
        JarEntry entry = new JarEntry(filePath + file.getName());
        entry.setTime(file.lastModified());
        return entry;
    }

    private void writeFile(File file, JarOutputStream output) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            byte[] buffer = new byte[1024];
            while (true) {
                int count = input.read(buffer);
                if (count == -1) {
                    break;
                }
                output.write(buffer, 0, count);
            }
            // Closing the entry here finishes it before the next putNextEntry starts another.
            output.closeEntry();
        }
    }

    private void addFolder(String filePath, File file, JarOutputStream output) {
        log.debug("Add folder {}{}", filePath, file.getName());
        File[] children = file.listFiles();

        // The trailing "/" is what JarEntry.isDirectory checks. The entry is closed at once with
        // no data.
        JarEntry entry = new JarEntry(filePath + file.getName() + JAR_SEPARATOR);
        entry.setTime(file.lastModified());
        try {
            output.putNextEntry(entry);
            output.closeEntry();
        } catch (IOException e) {
            throw new JarException("Write jar error", e);
        }

        if (null != children) {
            for (File child : children) {
                // Example: inside folder "a" at the top level, children get the prefix "a/".
                addToJar(output, child, filePath + file.getName() + JAR_SEPARATOR);
            }
        }
    }

    public void extract(JarFile jar, Path targetFolder) {
        Enumeration<JarEntry> enumEntries = jar.entries();
        while (enumEntries.hasMoreElements()) {
            JarEntry file = enumEntries.nextElement();
            // Example: with target /t, an entry "../x" normalizes to /x, which doesn't start with
            // /t and is refused.
            final Path path = targetFolder.resolve(file.getName()).normalize();
            try {
                // refuse entries that would escape the target folder
                if (!path.startsWith(targetFolder.normalize())) {
                    throw new IOException("Jar entry outside of target folder: " + file.getName());
                }
                // Only parent folders are created here, so a directory entry with no files under
                // it yields its parent but not the folder itself.
                ensureContentFolder(path);
                if (!file.isDirectory()) { // if its a file create it
                    copy(jar, file, path);
                }
            } catch (IOException e) {
                throw new JarException("Jar extraction exception", e);
            }
        }
    }

    private void ensureContentFolder(Path path) throws IOException {
        final Path parent = path.getParent();
        if (!Files.exists(parent)) {
            Files.createDirectories(parent);
        }
    }

    private void copy(JarFile jar, JarEntry file, Path path) throws IOException {
        try (InputStream input = jar.getInputStream(file)) {
            // Files.copy without options throws FileAlreadyExistsException if the file exists, so
            // extracting over earlier output fails.
            Files.copy(input, path);
        }
    }
}

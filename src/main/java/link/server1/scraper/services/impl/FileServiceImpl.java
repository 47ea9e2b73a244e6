/*
 * Wraps java.nio file calls: creating files or folders, finding the first line with a prefix,
 * replacing or appending content, and naming the temporary folder. Every method but
 * getTemporaryDirectory holds the instance lock, containsLineStartsWith taking it through
 * getFirstLineStartsWith.
 */
package link.server1.scraper.services.impl;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import link.server1.scraper.services.FileService;

/** Reads and writes are synchronized, so lines appended by many threads stay whole. */
public class FileServiceImpl implements FileService {

    @Override
    public synchronized void ensureFile(String path) throws IOException {
        Path file = Paths.get(path).toAbsolutePath();
        // A path ending in a separator names a folder, so only the folder chain is made; "out/"
        // gives the folder out and no file.
        if (path.endsWith("/") || path.endsWith(File.separator)) {
            Files.createDirectories(file);
            return;
        }
        // Parents come first so createFile cannot fail on a missing folder.
        Files.createDirectories(file.getParent());
        // An existing file keeps its content.
        if (!Files.exists(file)) {
            Files.createFile(file);
        }
    }

    @Override
    public boolean containsLineStartsWith(String path, String prefix) throws IOException {
        return getFirstLineStartsWith(path, prefix) != null;
    }

    @Override
    public synchronized String getFirstLineStartsWith(String path, String prefix) throws IOException {
        // Files.lines reads lazily, so findFirst stops at the first match, and try-with-resources
        // closes the file; no match or an empty file gives null, a missing file throws.
        try (Stream<String> lines = Files.lines(Paths.get(path))) {
            return lines.filter(line -> line.startsWith(prefix)).findFirst().orElse(null);
        }
    }

    @Override
    public synchronized void replaceFile(String path, String content) throws IOException {
        Files.writeString(Paths.get(path), content);
    }

    @Override
    public synchronized void appendToFile(String path, String line) {
        try {
            // CREATE with APPEND makes the file if absent and writes at its end; the IOException
            // is rethrown unchecked because the method declares none.
            Files.writeString(Paths.get(path), line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public File getTemporaryDirectory() {
        return new File(System.getProperty("java.io.tmpdir"));
    }
}

package link.server1.scraper.util;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FileUtil {

    private FileUtil() {
    }

    /** The paths in the working folder whose names end with the suffix. */
    public static List<String> listWorkingFolder(String suffix) throws IOException {
        // user.dir is read on each call, so setting the property, as the tests do, moves the
        // folder. Only the folder's direct entries are listed.
        try (Stream<Path> list = Files.list(Paths.get(System.getProperty("user.dir")))) {
            return list.map(Path::toString).filter(path -> path.endsWith(suffix)).collect(Collectors.toList());
        }
    }

    /** "a.scrape" with extension "min.scrape" gives "a.min.scrape". */
    public static String replaceFileExtension(String path, String extension) {
        int dot = path.lastIndexOf('.');
        // A dot counts only after the last separator: "dir.v1/a" with "min.scrape" gives
        // "dir.v1/a.min.scrape".
        boolean hasExtension = dot > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return (hasExtension ? path.substring(0, dot) : path) + "." + extension;
    }

    /** The folder of the path; "." for a bare file name. */
    public static Path getParentPath(String path) {
        Path parent = Paths.get(path).getParent();
        return parent == null ? Paths.get(".") : parent;
    }

    /** Calls onFileChange each time the file is created or written to; returns when its folder goes. */
    public static void watchFile(String path, OnFileChange onFileChange) throws IOException, InterruptedException {
        Path file = Paths.get(path).toAbsolutePath();
        try (WatchService watcher = file.getFileSystem().newWatchService()) {
            // Only folders can be registered, so events for other files in the folder are filtered
            // out by name below.
            file.getParent().register(watcher, ENTRY_CREATE, ENTRY_MODIFY);
            WatchKey key;
            do {
                // take blocks until events arrive. reset gives false once the key is no longer
                // valid, as after the folder is deleted, and that ends the loop.
                key = watcher.take();
                if (key.pollEvents().stream().anyMatch(event -> file.getFileName().equals(event.context()))) {
                    onFileChange.accept(path);
                }
            } while (key.reset());
        }
    }

    public interface OnFileChange {
        void accept(String path);
    }
}

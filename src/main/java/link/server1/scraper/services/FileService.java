package link.server1.scraper.services;

import java.io.File;
import java.io.IOException;

/** File access shared by the nodes of all jobs. */
public interface FileService {

    /** Creates the missing folders and the empty file; a path ending in a separator is a folder. */
    void ensureFile(String path) throws IOException;

    boolean containsLineStartsWith(String path, String prefix) throws IOException;

    /** The first line starting with the prefix, or null when there is none. */
    String getFirstLineStartsWith(String path, String prefix) throws IOException;

    void replaceFile(String path, String content) throws IOException;

    /**
     * Declares no checked exception, unlike the other file methods.
     */
    void appendToFile(String path, String line);

    File getTemporaryDirectory();
}

package link.server1.scraper.core;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** The files that make up one job; paths are resolved against the working or the yml's folder. */
@Getter
@Builder
public class JobDefinition {
    /**
     * JobFactory reads scrapeFile, argumentFiles, nodeDependencyFile and fragmentFolders;
     * argumentFiles must not be null, fragmentFolders only when a fragment is named.
     */
    private final String basePath;
    private final String scrapeFile;
    private final List<String> argumentFiles;
    private final String nodeDependencyFile;
    private final List<String> fragmentFolders;
    private final String controlFlowGraphFile;
    private final String packagedFile;
}

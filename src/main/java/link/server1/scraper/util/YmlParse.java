/*
 * Maps scrape.yml files onto job definitions and extra arguments using Jackson's YAML tree model.
 * parseYmlFile turns each "jobs" entry into a JobDefinition whose file fields go through resolve
 * and resolveAll against the yml file's folder, while parseYmlFiles gathers the "arguments"
 * entries as text from every yml file it reads.
 */
package link.server1.scraper.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import link.server1.scraper.core.JobDefinition;

/** Reads scrape.yml files: "jobs", a list of job definitions, and "arguments", a list of arguments. */
public final class YmlParse {

    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    private YmlParse() {
    }

    /** The jobs of the file, their paths resolved against the file's folder. */
    public static List<JobDefinition> parseYmlFile(String file) throws IOException {
        // Made absolute first so a bare name such as "scrape.yml" still has a parent folder.
        Path base = Paths.get(file).toAbsolutePath().getParent();
        List<JobDefinition> jobs = new ArrayList<>();
        // path() gives a missing node rather than null, and iterating it yields nothing, so a file
        // without "jobs" gives an empty list.
        for (JsonNode job : YAML.readTree(new File(file)).path("jobs")) {
            jobs.add(JobDefinition.builder()
                    .basePath(base.toString())
                    .scrapeFile(resolve(base, job.path("scrapeFile")))
                    .argumentFiles(resolveAll(base, job.path("argumentFiles")))
                    .nodeDependencyFile(resolve(base, job.path("nodeDependencyFile")))
                    .fragmentFolders(resolveAll(base, job.path("fragmentFolders")))
                    .controlFlowGraphFile(resolve(base, job.path("controlFlowGraphFile")))
                    .packagedFile(resolve(base, job.path("packagedFile")))
                    .build());
        }
        return jobs;
    }

    /** The "arguments" of the yml files given as arguments or found in the working folder. */
    public static List<String> parseYmlFiles(String[] args) {
        // Arguments ending in ".yml" come first; the working folder's yml files are then added to
        // the same list.
        List<String> ymls = StringUtil.getAllArguments(args, ".yml");
        List<String> arguments = new ArrayList<>();
        try {
            ymls.addAll(FileUtil.listWorkingFolder(".yml"));
            for (String yml : ymls) {
                // asText turns a YAML number or boolean into its text as well.
                YAML.readTree(new File(yml)).path("arguments").forEach(argument -> arguments.add(argument.asText()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return arguments;
    }

    private static String resolve(Path base, JsonNode path) {
        // Only a text node is resolved; a missing or non-text value gives null, and an absolute
        // entry comes back unchanged since Path.resolve returns an absolute argument as it is.
        return path.isTextual() ? base.resolve(path.asText()).toString() : null;
    }

    private static List<String> resolveAll(Path base, JsonNode paths) {
        List<String> resolved = new ArrayList<>();
        // A missing array gives an empty list; non-text elements become null entries.
        paths.forEach(path -> resolved.add(resolve(base, path)));
        return resolved;
    }
}

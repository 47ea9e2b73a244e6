package link.server1.scraper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Runs scrape jobs as MetadataScraper.main does. */
public final class ScrapeJobs {

    private ScrapeJobs() {
    }

    /** Writes job.scrape into the folder, runs it with the further arguments and waits for the job. */
    public static MetadataScraper run(Path folder, String scrape, String... args) throws Exception {
        return await(start(folder, scrape, args));
    }

    /** Like run, without waiting for the job. */
    public static MetadataScraper start(Path folder, String scrape, String... args) throws Exception {
        Path file = folder.resolve("job.scrape");
        Files.writeString(file, scrape);
        List<String> all = new ArrayList<>(List.of(args));
        // The scrape file goes first, ahead of the further arguments.
        all.add(0, file.toString());
        return startArgs(all.toArray(new String[0]));
    }

    /** Runs the arguments in the folder as the working folder and waits for the jobs. */
    public static MetadataScraper runIn(Path folder, String... args) throws Exception {
        String workingFolder = System.getProperty("user.dir");
        // user.dir is swapped so that working-folder lookups see the folder. It is restored even
        // when the run fails.
        System.setProperty("user.dir", folder.toString());
        try {
            return await(startArgs(args));
        } finally {
            System.setProperty("user.dir", workingFolder);
        }
    }

    private static MetadataScraper startArgs(String... args) throws Exception {
        MetadataScraper scraper = MetadataScraper.getDIContainer(Collections.emptyList()).getComponent(MetadataScraper.class);
        scraper.run(args);
        return scraper;
    }

    private static MetadataScraper await(MetadataScraper scraper) throws Exception {
        // Waits for every job and fails after 30 seconds. A failed job's exception comes out of
        // get.
        CompletableFuture.allOf(scraper.getCompFutures().toArray(new CompletableFuture[0])).get(30, TimeUnit.SECONDS);
        return scraper;
    }

    /** Runs the nodes with the folder as argument "dir", plus the given ones, and returns the lines of out.txt. */
    public static List<String> lines(Path dir, String arguments, String nodes) throws Exception {
        run(dir, """
            {"name": "job", "arguments": {"dir": "%s"%s}, "process": [%s]}""".formatted(dir, arguments, nodes));
        Path out = dir.resolve("out.txt");
        // A missing out.txt, as when no node appended, gives an empty list.
        return Files.exists(out) ? Files.readAllLines(out) : List.of();
    }

    /** A node that appends the line to out.txt and ends the stream. */
    public static String append(String line) {
        return """
            {"plugin": "AppendLineToFileNode", "arguments": {"output": "{dir}/out.txt", "line": "%s", "forward": false}}""".formatted(line);
    }

    /** The lines of the file once it has at least that many, polling for at most 20 seconds. */
    public static List<String> awaitLines(Path file, int count) throws Exception {
        // 200 polls 100 ms apart make the 20 seconds. On timeout the lines so far are returned for
        // the assert to report.
        for (int i = 0; i < 200; i++) {
            if (Files.exists(file) && Files.readAllLines(file).size() >= count) {
                return Files.readAllLines(file);
            }
            Thread.sleep(100);
        }
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }
}

/*
 * Exercises the command-line entry through ScrapeJobs.runIn, which makes each temporary folder the
 * working folder so the scraper finds its .scrape, .args and .yml files there. The tests cover
 * choosing the lone scrape file with its args files, rejecting zero or two scrape files, writing
 * and checking node versions in a .ndep file, writing a graph and a packaged copy of a job, and
 * running each job of a scrape.yml with its own files. Results are read from the out.txt that the
 * append node writes.
 */
package link.server1.scraper;

import static link.server1.scraper.ScrapeJobs.append;
import static link.server1.scraper.ScrapeJobs.runIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import link.server1.scraper.exceptions.ValidationException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest {

    /**
     * JUnit gives each test a fresh folder, so no out.txt or job file carries over.
     */
    @TempDir Path dir;

    /** A job appending "{greeting} {dir}" to out.txt in the folder. */
    private static String greetingJob(Path folder) {
        // The job's "dir" argument is its own folder, so the append node writes {dir}/out.txt
        // there; {greeting} has to come from an args file.
        return """
            {"name": "greet", "arguments": {"dir": "%s"}, "process": [%s]}""".formatted(folder, append("{greeting}"));
    }

    @Test
    void runsTheImpliedScrapeFileWithTheArgsFilesOfTheFolder() throws Exception {
        Files.writeString(dir.resolve("job.scrape"), greetingJob(dir));
        Files.writeString(dir.resolve("hello.args"), "{\"greeting\": \"hello\"}");
        runIn(dir);
        // One args file gives one run, so out.txt holds just the greeting.
        assertEquals(List.of("hello"), Files.readAllLines(dir.resolve("out.txt")));
    }

    @Test
    void noneOrTwoScrapeFilesAreRejected() throws Exception {
        // An empty folder fails validation.
        assertThrows(ValidationException.class, () -> runIn(dir));
        Files.writeString(dir.resolve("a.scrape"), greetingJob(dir));
        Files.writeString(dir.resolve("b.scrape"), greetingJob(dir));
        // Naming two scrape files at once is rejected too.
        assertThrows(ValidationException.class, () -> runIn(dir, dir + "/a.scrape", dir + "/b.scrape"));
    }

    @Test
    void ndepWritesThePluginVersionsThatLaterRunsCheck() throws Exception {
        Files.writeString(dir.resolve("job.scrape"), greetingJob(dir));
        Files.writeString(dir.resolve("job.args"), "{\"greeting\": \"hi\"}");
        // The ndep argument writes job.ndep beside the scrape file and still runs the job, since
        // the next plain run leaves two lines in out.txt.
        runIn(dir, "ndep");
        List<String> dependencies = Files.readAllLines(dir.resolve("job.ndep"));
        // The list holds name:version pairs and includes HttpMethodNode, which this job does not
        // use.
        assertTrue(dependencies.contains("AppendLineToFileNode:0.1.0") && dependencies.contains("HttpMethodNode:0.3.1"), dependencies.toString());
        runIn(dir);
        assertEquals(List.of("hi", "hi"), Files.readAllLines(dir.resolve("out.txt")));
        // A version no plugin has makes the next run fail validation against job.ndep.
        Files.writeString(dir.resolve("job.ndep"), "AppendLineToFileNode:9.9.9\n");
        assertThrows(ValidationException.class, () -> runIn(dir));
    }

    @Test
    void fragmentsGraphAndPackageOfAJob() throws Exception {
        Path fragments = Files.createDirectories(dir.resolve("fragments"));
        // RegexNode emits k1 then k2 and jumps to "end" after the last; CheckpointNode sets each
        // key in cp.txt, and "checkGoto" names the label to go to when the key is found.
        Files.writeString(fragments.resolve("find.json"), """
            [{"plugin": "RegexNode", "name": "Find", "arguments": {"content": "k1 k2", "regex": "(k\\\\d)", "groups": {"k": 1}, "afterLast": "end"}},
             {"plugin": "CheckpointNode", "arguments": {"check": "{k}", "path": "{dir}/cp.txt", "set": true, "checkGoto": "end"}}]""");
        // The process names the fragment by file name, found through the fragments argument; the
        // last node carries the label both jumps target.
        Files.writeString(dir.resolve("job.scrape"), """
            {"name": "graph", "arguments": {"dir": "%s"}, "process": ["find.json", %s,
              {"plugin": "AppendLineToFileNode", "label": "end", "arguments": {"output": "{dir}/out.txt", "line": "end"}}]}"""
                .formatted(dir, append("{k}")));
        // cf writes job.dot and package writes job.min.scrape beside the scrape file, along with
        // the run itself.
        runIn(dir, "fragments:" + fragments, "cf", "package");
        // Neither key is in cp.txt yet, so both are appended, then afterLast runs the end node
        // once.
        assertEquals(List.of("k1", "k2", "end"), Files.readAllLines(dir.resolve("out.txt")));

        String dot = Files.readString(dir.resolve("job.dot"));
        // Nodes are numbered in order with the fragment inlined: 0 RegexNode, 1 CheckpointNode, 2
        // the append node, 3 the end node; the bold edge is the plain flow, the solid ones the
        // jumps.
        assertTrue(dot.contains("0 -> 1 [label=\"\", style=bold]") && dot.contains("0 -> 3 [label=\"afterLast\", style=solid]")
                && dot.contains("1 -> 3 [label=\"checkpoint found\", style=solid]"), dot);

        Path packaged = dir.resolve("job.min.scrape");
        // The packaged file inlines the fragment, so find.json is no longer named.
        assertFalse(Files.readString(packaged).contains("find.json"));
        // Clearing out.txt and cp.txt and moving job.scrape aside leaves job.min.scrape as the
        // only scrape file, so the last run proves the package runs on its own with the same
        // output.
        Files.delete(dir.resolve("out.txt"));
        Files.delete(dir.resolve("cp.txt"));
        Files.move(dir.resolve("job.scrape"), dir.resolve("job.scrape.orig"));
        runIn(dir);
        assertEquals(List.of("k1", "k2", "end"), Files.readAllLines(dir.resolve("out.txt")));
    }

    @Test
    void scrapeYmlRunsEveryJobWithItsOwnFiles() throws Exception {
        for (String job : List.of("a", "b")) {
            Path folder = Files.createDirectories(dir.resolve(job));
            Files.writeString(folder.resolve("job.scrape"), greetingJob(folder));
            Files.writeString(folder.resolve("job.args"), "{\"greeting\": \"" + job + "\"}");
        }
        // The top-level cf and package arguments apply to both jobs; job a names its graph and
        // packaged files, job b gets the default names.
        Files.writeString(dir.resolve("scrape.yml"), """
            arguments: [cf, package]
            jobs:
              - {scrapeFile: a/job.scrape, argumentFiles: [a/job.args], controlFlowGraphFile: a/graph.dot, packagedFile: a/packaged.json}
              - {scrapeFile: b/job.scrape, argumentFiles: [b/job.args]}
            """);
        runIn(dir);
        assertEquals(List.of("a"), Files.readAllLines(dir.resolve("a/out.txt")));
        assertEquals(List.of("b"), Files.readAllLines(dir.resolve("b/out.txt")));
        assertTrue(Files.exists(dir.resolve("a/graph.dot")) && Files.exists(dir.resolve("a/packaged.json")));
        // Without given paths the outputs take the scrape file's name with the dot and min.scrape
        // extensions.
        assertTrue(Files.exists(dir.resolve("b/job.dot")) && Files.exists(dir.resolve("b/job.min.scrape")));
    }
}

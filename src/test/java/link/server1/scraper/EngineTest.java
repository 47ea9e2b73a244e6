/*
 * Runs single jobs through ScrapeJobs.run, which writes the job into a temporary folder and waits
 * for it, then checks the files written. It covers a read, regex and append pipeline; labels,
 * afterLast and forward false steering the flow; placeholders and defaults filling node arguments;
 * and the rejection of a node missing a mandatory argument.
 */
package link.server1.scraper;

import static link.server1.scraper.ScrapeJobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import link.server1.scraper.exceptions.ValidationException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineTest {

    @TempDir Path dir;

    @Test
    void runsAScrapeJobThatWritesAFile() throws Exception {
        // Two lines, each matched once by the regex with groups a and b.
        Files.writeString(dir.resolve("in.txt"), "hello world\nfoo bar\n");
        // {result} is the text ReadFileNode produced; the output sits in an out folder not yet
        // made, so the run has to create it.
        run(dir, """
            {"name": "words", "arguments": {"file": "%s"}, "process": [
              {"plugin": "ReadFileNode", "arguments": {"path": "{file}"}},
              {"plugin": "RegexNode", "arguments": {"content": "{result}", "regex": "(\\\\w+) (\\\\w+)", "groups": {"a": 1, "b": 2}}},
              {"plugin": "AppendLineToFileNode", "arguments": {"output": "%s", "line": "{b}-{a}"}}
            ]}""".formatted(dir.resolve("in.txt"), dir.resolve("out/words.txt")));
        // Groups swap per line: "hello world" gives world-hello.
        assertEquals(List.of("world-hello", "bar-foo"), Files.readAllLines(dir.resolve("out/words.txt")));
    }

    @Test
    void forwardsGoesToLabelsAndStopsWhereForwardIsFalse() throws Exception {
        Path out = dir.resolve("out.txt");
        // The regex emits n=1 and n=2; forward false ends each stream at the first append, so
        // "never" is never written, and afterLast runs the labelled node once after the last
        // match.
        run(dir, """
            {"name": "flow", "process": [
              {"plugin": "RegexNode", "arguments": {"content": "x1 x2", "regex": "x(\\\\d)", "groups": {"n": 1}, "afterLast": "end"}},
              {"plugin": "AppendLineToFileNode", "arguments": {"output": "%1$s", "line": "n{n}", "forward": false}},
              {"plugin": "AppendLineToFileNode", "arguments": {"output": "%1$s", "line": "never"}},
              {"plugin": "AppendLineToFileNode", "label": "end", "arguments": {"output": "%1$s", "line": "done"}}
            ]}""".formatted(out));
        assertEquals(List.of("n1", "n2", "done"), Files.readAllLines(out));
    }

    @Test
    void fillsArgumentsFromPlaceholdersAndDefaults() throws Exception {
        Path out = dir.resolve("out.txt");
        // "from" is an @Argument: its placeholder is filled from the job's arguments, then converted
        // to Integer; "put" is left out and defaults to the plain text "url".
        run(dir, """
            {"name": "range", "arguments": {"start": 2}, "process": [
              {"plugin": "HtmlRangeNode", "arguments": {"from": "{start}", "to": 3, "baseUrl": "page{range}"}},
              {"plugin": "AppendLineToFileNode", "arguments": {"output": "%s", "line": "{url}"}}
            ]}""".formatted(out));
        // From 2 to 3 gives two pages, whose order the test does not fix, so the lines are sorted
        // before comparing.
        assertEquals(List.of("page2", "page3"), Files.readAllLines(out).stream().sorted().toList());
    }

    @Test
    void aMissingMandatoryArgumentFailsTheJob() {
        // The node leaves out "regex", and the run rejects it with ValidationException.
        assertThrows(ValidationException.class, () -> run(dir, """
            {"name": "bad", "process": [{"plugin": "RegexNode", "arguments": {"content": "x", "groups": {}}}]}"""));
    }
}

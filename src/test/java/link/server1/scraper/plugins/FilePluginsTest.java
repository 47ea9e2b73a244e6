/*
 * Exercises the file plugins through whole jobs run in a temporary directory. The jobs write
 * decoded bytes, keep checkpoints, clear a file, read a growing CSV, write CSV rows with a cached
 * lookup, move and watch files, and read whole files or single lines. Most tests run the job to
 * the end through ScrapeJobs.lines and compare the lines appended to out.txt. The CSV-input and
 * watcher tests use start instead, because those nodes keep waiting for changes. They poll the
 * output with awaitLines.
 */
package link.server1.scraper.plugins;

import static link.server1.scraper.ScrapeJobs.append;
import static link.server1.scraper.ScrapeJobs.awaitLines;
import static link.server1.scraper.ScrapeJobs.run;
import static link.server1.scraper.ScrapeJobs.start;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;

import link.server1.scraper.ScrapeJobs;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilePluginsTest {

    @TempDir Path dir;

    private List<String> lines(String nodes) throws Exception {
        // The empty string adds no job arguments beyond those ScrapeJobs.lines sets itself.
        return ScrapeJobs.lines(dir, "", nodes);
    }

    @Test
    void bytesToFileWritesTheDecodedBytesIntoNewFolders() throws Exception {
        // Zero and 255 check that the bytes survive the Base64 round trip unchanged.
        byte[] bytes = {0, 1, 2, (byte) 255};
        run(dir, """
            {"name": "bytes", "arguments": {"dir": "%s", "b64": "%s"}, "process": [
              {"plugin": "BytesToFileNode", "arguments": {"output": "{dir}/a/b/file.bin", "base64Content": "{b64}"}}
            ]}""".formatted(dir, Base64.getEncoder().encodeToString(bytes)));
        // Neither a nor a/b existed before, so the node is expected to create the folders.
        assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("a/b/file.bin")));
    }

    @Test
    void checkpointSetsAndGoesToCheckGotoWhenFound() throws Exception {
        // Three streams: the first k1 and k2 are new, so they are written to the checkpoint file.
        // The second k1 is found there and jumps to checkGoto "seen".
        assertEquals(List.of("new k1", "new k2", "seen k1"), lines("""
            {"plugin": "RegexNode", "arguments": {"content": "k1 k2 k1", "regex": "(k\\\\d)", "groups": {"k": 1}}},
            {"plugin": "CheckpointNode", "arguments": {"check": "{k}", "path": "{dir}/cp/checkpoints.txt", "set": true, "checkGoto": "seen"}},
            %s,
            {"plugin": "AppendLineToFileNode", "label": "seen", "arguments": {"output": "{dir}/out.txt", "line": "seen {k}"}}"""
                .formatted(append("new {k}"))));
        // k1 is stored once even though it was checked twice.
        assertEquals(List.of("k1", "k2"), Files.readAllLines(dir.resolve("cp/checkpoints.txt")));
    }

    @Test
    void clearFileEmptiesTheFile() throws Exception {
        // The old line must be gone, leaving only the line appended after the clear.
        Files.writeString(dir.resolve("out.txt"), "old\n");
        assertEquals(List.of("fresh"), lines("""
            {"plugin": "ClearFileNode", "arguments": {"path": "{dir}/out.txt"}}, %s""".formatted(append("fresh"))));
    }

    @Test
    void csvInputStartsOneStreamPerLineAndPicksUpAppendedLines() throws Exception {
        Path input = dir.resolve("in.csv");
        Files.writeString(input, "a\nb\n");
        // start returns while the node keeps watching the file. With two threads, a and b may
        // finish in either order, hence the sorting below.
        start(dir, """
            {"name": "csv", "arguments": {"dir": "%s"}, "process": [
              {"plugin": "CsvInputNode", "arguments": {"input": "{dir}/in.csv", "put": "line", "threads": 2}}, %s
            ]}""".formatted(dir, append("got {line}")));
        Path out = dir.resolve("out.txt");
        assertEquals(List.of("got a", "got b"), awaitLines(out, 2).stream().sorted().toList());
        // A line appended after the job started must still produce its own stream.
        Files.writeString(input, "c\n", StandardOpenOption.APPEND);
        assertEquals(List.of("got a", "got b", "got c"), awaitLines(out, 3).stream().sorted().toList());
    }

    @Test
    void csvOutputWritesNewLinesAndGoesToCachedWithTheOldLine() throws Exception {
        // Matches a1, b2 and a3 have the check prefixes "a;", "b;" and "a;". For a3, "a;" is
        // already in the table, so the old line "a;1" goes to the cached node as "old". With
        // forward false, the first two produce nothing in out.txt.
        assertEquals(List.of("cached a;1"), lines("""
            {"plugin": "RegexNode", "arguments": {"content": "a1 b2 a3", "regex": "(\\\\w)(\\\\d)", "groups": {"k": 1, "v": 2}}},
            {"plugin": "CsvOutputNode", "arguments": {"output": "{dir}/table.csv", "check": "{k};", "line": "{k};{v}",
              "goToCached": "cached", "putLine": "old", "forward": false}},
            {"plugin": "AppendLineToFileNode", "label": "cached", "arguments": {"output": "{dir}/out.txt", "line": "cached {old}"}}"""));
        // a;3 was not written, because its check matched the existing a;1 row.
        assertEquals(List.of("a;1", "b;2"), Files.readAllLines(dir.resolve("table.csv")));
    }

    @Test
    void moveFileMovesFromTheTemporaryFolderAndTheWorkspace() throws Exception {
        // The file lies in the system temporary folder, and the job names it only by file name,
        // with temp true.
        Path temp = Files.createTempFile("move", ".txt");
        Files.writeString(temp, "moved");
        run(dir, """
            {"name": "move", "arguments": {"dir": "%s", "name": "%s"}, "process": [
              {"plugin": "MoveFileNode", "arguments": {"file": "{name}", "destination": "{dir}/a.txt", "temp": true}},
              {"plugin": "MoveFileNode", "arguments": {"file": "{dir}/a.txt", "destination": "{dir}/b/c.txt"}}
            ]}""".formatted(dir, temp.getFileName()));
        assertEquals("moved", Files.readString(dir.resolve("b/c.txt")));
        // Both moves must have removed their sources.
        assertFalse(Files.exists(temp) || Files.exists(dir.resolve("a.txt")));
    }

    @Test
    void moveFileKeepsTheSourceWhenTheCopyFails() throws Exception {
        Files.writeString(dir.resolve("a.txt"), "kept");
        // The destination is an existing directory, so the copy is expected to fail.
        Files.createDirectory(dir.resolve("b"));
        run(dir, """
            {"name": "move", "arguments": {"dir": "%s"}, "process": [
              {"plugin": "MoveFileNode", "arguments": {"file": "{dir}/a.txt", "destination": "{dir}/b"}}
            ]}""".formatted(dir));
        assertEquals("kept", Files.readString(dir.resolve("a.txt")));
    }

    @Test
    void onFileChangedStartsItsLabelWhenTheFileIsWritten() throws Exception {
        start(dir, """
            {"name": "watch", "arguments": {"dir": "%s"}, "process": [
              {"plugin": "OnFileChangedNode", "arguments": {"path": "{dir}/watched.txt", "onFileChanged": "changed", "forward": false}},
              {"plugin": "AppendLineToFileNode", "label": "changed", "arguments": {"output": "{dir}/out.txt", "line": "changed"}}
            ]}""".formatted(dir));
        Path out = dir.resolve("out.txt");
        // The watcher may begin after the first write, so the file is rewritten every 200 ms, up
        // to 50 times (10 seconds), until output appears.
        for (int i = 0; i < 50 && !Files.exists(out); i++) {
            Files.writeString(dir.resolve("watched.txt"), "x" + i);
            Thread.sleep(200);
        }
        assertEquals("changed", awaitLines(out, 1).get(0));
    }

    @Test
    void readFileReadsAListOrJoinedLines() throws Exception {
        Files.writeString(dir.resolve("in.txt"), "a\nb\n");
        // The first read puts the list [a, b]. The second has no put, so its text joined with "+"
        // lands under result.
        assertEquals(List.of("[a, b]|a+b"), lines("""
            {"plugin": "ReadFileNode", "arguments": {"path": "{dir}/in.txt", "put": "list", "asList": true}},
            {"plugin": "ReadFileNode", "arguments": {"path": "{dir}/in.txt", "separator": "+"}}, %s"""
                .formatted(append("{list}|{result}"))));
    }

    @Test
    void readLinePutsTheFoundLineOrRemovesTheKey() throws Exception {
        // k1 finds "k1;v1", and aggregating k onto it gives "k1;v1,k1". k3 finds nothing, so line
        // is removed and the aggregate is just "k3".
        Files.writeString(dir.resolve("table.csv"), "k1;v1\nk2;v2\n");
        // an AggregateStringNode starts from "" when the key is missing
        assertEquals(List.of("k1;v1,k1", "k3"), lines("""
            {"plugin": "RegexNode", "arguments": {"content": "k1 k3", "regex": "(k\\\\d)", "groups": {"k": 1}}},
            {"plugin": "ReadLineNode", "arguments": {"path": "{dir}/table.csv", "check": "{k};", "put": "line"}},
            {"plugin": "AggregateStringNode", "arguments": {"aggregate": "{k}", "put": "line"}}, %s"""
                .formatted(append("{line}"))));
    }
}

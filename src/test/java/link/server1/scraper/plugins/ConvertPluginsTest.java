/*
 * Runs small scrape jobs in a temporary directory and checks the converting plugins by the line
 * that a final AppendLineToFileNode writes to out.txt. Each test passes the job arguments, the
 * nodes under test and a line template. The helper wraps these into one job whose last node
 * carries the label "out". The tests cover aggregation, hex and HTML conversion, regex defaults
 * and hooks, string operations and JSON building.
 */
package link.server1.scraper.plugins;

import static link.server1.scraper.ScrapeJobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertPluginsTest {

    @TempDir Path dir;

    /** Runs the nodes, then appends the line template to out.txt and returns its lines. */
    private List<String> lines(String arguments, String nodes, String line) throws Exception {
        // The same out.txt path is formatted into the final node, so the returned lines are
        // exactly what that node appended.
        Path out = dir.resolve("out.txt");
        run(dir, """
            {"name": "convert", "arguments": %s, "process": [%s,
              {"plugin": "AppendLineToFileNode", "label": "out", "arguments": {"output": "%s", "line": "%s"}}
            ]}""".formatted(arguments, nodes, out, line));
        // If no stream ever reached the final node, the file is never created and the result is an
        // empty list.
        return Files.exists(out) ? Files.readAllLines(out) : List.of();
    }

    @Test
    void aggregatesCollectEveryMatch() throws Exception {
        // The Java text block turns "\\\\w" into the JSON text "\\w", which is the regex \w.
        // RegexNode yields one stream per letter, and the aggregates collect all four. Because the
        // last aggregate has forward false, the line is written only once, through afterLast
        // jumping to "out" after the last match. The comma result shows the separator used when
        // none is given.
        assertEquals(List.of("[a, b, a, c]|[a, b, c]|a;b;a;c|a,b,a,c"), lines("{}", """
            {"plugin": "RegexNode", "arguments": {"content": "a b a c", "regex": "(\\\\w)", "groups": {"x": 1}, "afterLast": "out"}},
            {"plugin": "AggregateListNode", "arguments": {"aggregate": "{x}", "put": "all"}},
            {"plugin": "AggregateListNode", "arguments": {"aggregate": "{x}", "put": "distinct", "distinct": true}},
            {"plugin": "AggregateStringNode", "arguments": {"aggregate": "{x}", "put": "semi", "separator": ";"}},
            {"plugin": "AggregateStringNode", "arguments": {"aggregate": "{x}", "put": "comma", "forward": false}}""",
                "{all}|{distinct}|{semi}|{comma}"));
    }

    @Test
    void convertsHexAndHtml() throws Exception {
        // "ff" becomes 255 and the HTML tags are stripped. Both results replace the value under
        // the same key they were read from.
        assertEquals(List.of("255|Hello you"), lines("""
            {"h": "ff", "page": "<p>Hello <b>you</b></p>"}""", """
            {"plugin": "HexToDecimalNode", "arguments": {"hex": "h"}},
            {"plugin": "HtmlToTextNode", "arguments": {"html": "page"}}""", "{h}|{page}"));
    }

    @Test
    void regexUsesDefaultInputAndRunsBeforeFirst() throws Exception {
        // "none" has no digits, so the defaultInput "0" is matched, giving "n0". beforeFirst runs
        // the "first" node earlier, so "before" is the first line. Both appends have forward
        // false, so the final "never" node is not reached.
        assertEquals(List.of("before", "n0"), lines("{}", """
            {"plugin": "RegexNode", "arguments": {"content": "none", "regex": "(\\\\d+)", "groups": {"n": 1}, "defaultInput": "0", "beforeFirst": "first"}},
            {"plugin": "AppendLineToFileNode", "arguments": {"output": "%1$s", "line": "n{n}", "forward": false}},
            {"plugin": "AppendLineToFileNode", "label": "first", "arguments": {"output": "%1$s", "line": "before", "forward": false}}"""
                .formatted(dir.resolve("out.txt")), "never"));
    }

    @Test
    void stringUtilsTransformAndFilter() throws Exception {
        // each check drops one word: "aa" has no ";", "ab;y" one "a", "a;a" is shorter than 5
        assertEquals(List.of("aab;x|[aab;x, ab;y, aa, a;a]"), lines("""
            {"s": " aab;x | ab;y | aa | a;a "}""", """
            {"plugin": "StringUtilsNode", "arguments": {"input": "s", "op": "TRIM", "output": "t"}},
            {"plugin": "StringUtilsNode", "arguments": {"input": "t", "op": "SPLIT", "args": {"deliminator": " \\\\| "}, "output": "parts"}},
            {"plugin": "RegexNode", "arguments": {"content": "{t}", "regex": "([^ |]+)", "groups": {"w": 1}}},
            {"plugin": "StringUtilsNode", "arguments": {"input": "w", "op": "CONTAINS", "args": {"contains": ";"}}},
            {"plugin": "StringUtilsNode", "arguments": {"input": "w", "op": "CONTAINS_TIMES", "args": {"contains": "a", "times": 2}}},
            {"plugin": "StringUtilsNode", "arguments": {"input": "w", "op": "LENGTH", "args": {"other": "12345"}}}""",
                "{w}|{parts}"));
    }

    @Test
    void toJsonFillsPlaceholders() throws Exception {
        // The list element comes out as the string "1" although x holds the number 1.
        assertEquals(List.of("{\"a\":\"n\",\"list\":[\"1\"]}"), lines("""
            {"x": 1, "name": "n"}""", """
            {"plugin": "ToJsonNode", "arguments": {"data": {"a": "{name}", "list": ["{x}"]}, "put": "json"}}""", "{json}"));
    }
}

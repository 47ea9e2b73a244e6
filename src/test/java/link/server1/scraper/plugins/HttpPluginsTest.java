/*
 * Tests HttpMethodNode, HtmlRangeNode and PingNode against one LocalServer started for the whole
 * class. Its handler picks a response by request path. It can echo the method, content type, body
 * and cookie, or serve a download named by Content-Disposition, raw image bytes or a hit counter.
 * It can also return 404, send a response that breaks once and then works, or answer with a
 * default page naming the path. Every job gets the server address as the argument "base".
 */
package link.server1.scraper.plugins;

import static link.server1.scraper.LocalServer.respond;
import static link.server1.scraper.ScrapeJobs.append;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import link.server1.scraper.LocalServer;
import link.server1.scraper.ScrapeJobs;
import link.server1.scraper.exceptions.ValidationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpPluginsTest {

    private static final byte[] IMAGE = {1, 2, 3, (byte) 200};
    /**
     * Static, so it keeps counting across tests; the cache test therefore compares relative
     * counts.
     */
    private static final AtomicInteger hits = new AtomicInteger();
    /**
     * Also static: only the first /flaky request in the whole class gets the broken response.
     */
    private static final AtomicInteger flaky = new AtomicInteger();
    private static LocalServer server;

    @TempDir Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        server = new LocalServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read before any response, so every request is fully consumed, including
            // on the echo path.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (path) {
                case "/echo" -> respond(exchange, 200, exchange.getRequestMethod() + " "
                        + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body
                        + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
                case "/file" -> {
                    exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"f.txt\"");
                    respond(exchange, 200, "file body");
                }
                case "/image" -> respond(exchange, 200, IMAGE);
                case "/count" -> respond(exchange, 200, "hits " + hits.incrementAndGet());
                case "/missing" -> respond(exchange, 404, "gone");
                case "/flaky" -> {
                    if (flaky.incrementAndGet() > 1) {
                        respond(exchange, 200, "recovered");
                    } else {
                        // announces more bytes than it sends: the client sees a broken response
                        exchange.sendResponseHeaders(200, 100);
                        exchange.getResponseBody().write("abc".getBytes());
                        exchange.getResponseBody().flush();
                        exchange.close();
                    }
                }
                default -> respond(exchange, 200, "page " + path);
            }
        });
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    private List<String> lines(String nodes) throws Exception {
        // The leading comma appends base to the job arguments that ScrapeJobs.lines builds.
        return ScrapeJobs.lines(dir, ", \"base\": \"" + server.url() + "\"", nodes);
    }

    private static String request(String arguments) {
        // Wraps raw JSON arguments into an HttpMethodNode entry; an empty string gives a node with
        // no arguments.
        return "{\"plugin\": \"HttpMethodNode\", \"arguments\": {" + arguments + "}}";
    }

    @Test
    void getsPostsJsonAndFormsWithCookies() throws Exception {
        assertEquals(List.of("page /a|POST application/json {\"n\":\"x\"} cookie=null|POST application/x-www-form-urlencoded a=1&b=page+%2Fa cookie=c=v"),
                lines(String.join(",",
                request("\"url\": \"{base}/a\", \"put\": \"get\""),
                request("\"url\": \"{base}/echo\", \"put\": \"json\", \"requestType\": \"POST_JSON\", \"payload\": {\"n\": \"x\"}"),
                request("\"url\": \"{base}/echo\", \"put\": \"form\", \"requestType\": \"POST_FORM\", \"payload\": {\"a\": \"1\", \"b\": \"{get}\"},"
                        + "\"cookies\": {\"c\": \"v\"}, \"cookieDomain\": \"127.0.0.1\""),
                append("{get}|{json}|{form}"))));
    }

    @Test
    void savesFilesAndImages() throws Exception {
        // FILE saves under the given folder with the name from Content-Disposition, and puts the
        // saved path. IMAGE puts the bytes as Base64, which BytesToFileNode decodes again for the
        // byte comparison.
        List<String> lines = lines(String.join(",",
                request("\"url\": \"{base}/file\", \"requestType\": \"FILE\", \"path\": \"" + dir + "/\", \"put\": \"saved\""),
                request("\"url\": \"{base}/image\", \"requestType\": \"IMAGE\", \"put\": \"b64\", \"putResponseTime\": \"ms\""),
                "{\"plugin\": \"BytesToFileNode\", \"arguments\": {\"output\": \"{dir}/img/i.bin\", \"base64Content\": \"{b64}\"}}",
                append("{saved} {ms}")));
        assertEquals("file body", Files.readString(dir.resolve("f.txt")));
        assertArrayEquals(IMAGE, Files.readAllBytes(dir.resolve("img/i.bin")));
        // The saved path followed by the response time in whole digits.
        assertTrue(lines.get(0).matches(dir.resolve("f.txt") + " \\d+"), lines.get(0));
    }

    @Test
    void servesTheSecondRunFromTheCacheUntilItExpires() throws Exception {
        String cached = request("\"url\": \"{base}/count\", \"cache\": \"{dir}/cache/\"") + "," + append("{result}");
        // A TTL of 1 ms makes the cached entry stale by the time of the third run.
        String expiring = request("\"url\": \"{base}/count\", \"cache\": \"{dir}/cache/\", \"cacheTTLms\": \"1\"") + "," + append("{result}");
        // The first run hits the server and fills the cache; the second must be served from it.
        lines(cached);
        lines(cached);
        Thread.sleep(20);
        List<String> lines = lines(expiring);
        // substring(5) strips "hits " to read the counter of the first run.
        int first = Integer.parseInt(lines.get(0).substring(5));
        assertEquals(List.of("hits " + first, "hits " + first, "hits " + (first + 1)), lines);
    }

    @Test
    void handlerRedirectsToALabelOrAcceptsTheStatus() throws Exception {
        // The 404 jumps to "moved", and continueOnRedirect false keeps "not redirected" from being
        // written. The moved node maps 404 to null, which accepts the status and puts the body
        // "gone".
        assertEquals(List.of("gone"), lines(String.join(",",
                request("\"url\": \"{base}/missing\", \"handler\": {\"404\": \"moved\"}, \"continueOnRedirect\": false"),
                append("not redirected"),
                "{\"plugin\": \"HttpMethodNode\", \"label\": \"moved\", \"arguments\": {\"url\": \"{base}/missing\", \"handler\": {\"404\": null}}}",
                append("{result}"))));
    }

    @Test
    void anUnknownErrorStatusFailsTheNode() throws Exception {
        // With no handler, a 404 stops the stream and nothing is appended; lines still returns
        // normally.
        assertEquals(List.of(), lines(request("\"url\": \"{base}/missing\"") + "," + append("{result}")));
    }

    @Test
    void retriesARecoverableServerError() throws Exception {
        // One retry is enough, since only the first /flaky request in the class breaks.
        assertEquals(List.of("recovered"), lines(request("\"url\": \"{base}/flaky\", \"retries\": 1") + "," + append("{result}")));
    }

    @Test
    void htmlRangeForwardsEveryPageAndContinuesAfterFinish() throws Exception {
        // The request node has no url of its own yet fetches /p1 to /p3, so it takes the url that
        // HtmlRangeNode puts for each page.
        List<String> lines = lines(String.join(",",
                "{\"plugin\": \"HtmlRangeNode\", \"arguments\": {\"from\": 1, \"to\": 3, \"baseUrl\": \"{base}/p{range}\", \"continueAfterFinish\": \"done\"}}",
                request(""), append("{result}"),
                "{\"plugin\": \"AppendLineToFileNode\", \"label\": \"done\", \"arguments\": {\"output\": \"{dir}/out.txt\", \"line\": \"done\"}}"));
        // The pages may finish in any order, but "done" is expected after all three.
        assertEquals(List.of("page /p1", "page /p2", "page /p3"), lines.subList(0, 3).stream().sorted().toList());
        assertEquals("done", lines.get(3));
    }

    @Test
    void pingRunsTheSuccessOrFailureTargetsWithTheirEcho() throws Exception {
        int closed;
        // Port 0 picks a free port; closing the socket leaves that port with no listener, so the
        // ping is expected to fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String ping = "{\"plugin\": \"PingNode\", \"arguments\": {\"address\": \"127.0.0.1\", \"port\": %d, \"dispatch\": false, \"forward\": false,"
                + "\"onSuccess\": [{\"target\": \"out\", \"echo\": {\"msg\": \"up {dir}\"}}], \"onFailure\": [{\"target\": \"out\", \"echo\": {\"msg\": \"down\"}}]}},"
                + "{\"plugin\": \"AppendLineToFileNode\", \"label\": \"out\", \"arguments\": {\"output\": \"{dir}/out.txt\", \"line\": \"{msg}\"}}";
        // The success echo is filled from the job, so msg becomes "up" followed by the directory.
        assertEquals(List.of("up " + dir), lines(ping.formatted(Integer.parseInt(server.hostPort().split(":")[1]))));
        // Removed so that the second run's output is read alone.
        Files.delete(dir.resolve("out.txt"));
        assertEquals(List.of("down"), lines(ping.formatted(closed)));
        // Without an echo on the failure target, the job is rejected with ValidationException.
        assertThrows(ValidationException.class, () -> lines(ping.replace(", \"echo\": {\"msg\": \"down\"}", "").formatted(closed)));
    }
}

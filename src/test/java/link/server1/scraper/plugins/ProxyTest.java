package link.server1.scraper.plugins;

import static link.server1.scraper.LocalServer.respond;
import static link.server1.scraper.ScrapeJobs.append;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import link.server1.scraper.LocalServer;
import link.server1.scraper.ScrapeJobs;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyTest {

    @TempDir Path dir;

    /** A proxy answering with the status; 200 tells the absolute url that came through it. */
    private static LocalServer proxy(int status, AtomicInteger hits) throws Exception {
        return new LocalServer(exchange -> {
            hits.incrementAndGet();
            respond(exchange, status, "via proxy " + exchange.getRequestURI());
        });
    }

    private static String range(int to, String request) {
        return "{\"plugin\": \"HtmlRangeNode\", \"arguments\": {\"from\": 1, \"to\": " + to + ", \"baseUrl\": \"{base}/p{range}\"}},"
                + "{\"plugin\": \"HttpMethodNode\", \"arguments\": {" + request + "}}," + append("{result}");
    }

    /** Two requests at once through a good and a bad proxy: the bad one is dropped after one request. */
    private void dropsTheBadProxy(int badStatus, String responses) throws Exception {
        AtomicInteger good = new AtomicInteger();
        AtomicInteger bad = new AtomicInteger();
        try (LocalServer goodProxy = proxy(200, good); LocalServer badProxy = proxy(badStatus, bad)) {
            Path proxies = dir.resolve("proxies.txt");
            Files.writeString(proxies, goodProxy.hostPort() + "\n" + badProxy.hostPort() + "\n");
            List<String> lines = ScrapeJobs.lines(dir, ", \"base\": \"http://localhost\"", range(2,
                    "\"proxyGroup\": \"group\", \"proxyFile\": \"" + proxies + "\", \"holdOnReservation\": 300, \""
                            + responses + "\": [" + badStatus + "]"));
            assertEquals(List.of("via proxy http://localhost/p1", "via proxy http://localhost/p2"), lines.stream().sorted().toList());
            assertEquals(List.of(2, 1), List.of(good.get(), bad.get()));
        }
    }

    @Test
    void aBanResponseBansTheProxyAndTheRequestGoesThroughAnother() throws Exception {
        dropsTheBadProxy(403, "banResponses");
    }

    @Test
    void aRetryResponseMarksTheProxyBadAndRetriesWithAnother() throws Exception {
        dropsTheBadProxy(503, "retryResponses");
    }

    @Test
    void aFixedProxyIsUsed() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        try (LocalServer fixed = proxy(200, hits)) {
            assertEquals(List.of("via proxy http://localhost/p1"), ScrapeJobs.lines(dir,
                    ", \"base\": \"http://localhost\", \"proxy\": \"" + fixed.hostPort() + "\"", range(1, "\"fixedProxy\": \"{proxy}\"")));
        }
    }

    @Test
    void aGroupWithoutFileSendsOneRequestAtATime() throws Exception {
        AtomicInteger active = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        try (LocalServer server = new LocalServer(exchange -> {
            most.accumulateAndGet(active.incrementAndGet(), Math::max);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            active.decrementAndGet();
            respond(exchange, 200, "page");
        })) {
            List<String> lines = ScrapeJobs.lines(dir, ", \"base\": \"" + server.url() + "\"",
                    range(3, "\"proxyGroup\": \"local\", \"holdOnReservation\": 50"));
            assertEquals(List.of("page", "page", "page"), lines);
            assertEquals(1, most.get());
        }
    }
}

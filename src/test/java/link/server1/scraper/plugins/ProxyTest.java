package link.server1.scraper.plugins;

import static link.server1.scraper.LocalServer.respond;
import static link.server1.scraper.ScrapeJobs.append;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import link.server1.scraper.LocalServer;
import link.server1.scraper.MetadataScraper;
import link.server1.scraper.ScrapeJobs;
import link.server1.scraper.services.impl.FileServiceImpl;
import link.server1.scraper.services.impl.ProxyReservationImpl;
import link.server1.scraper.services.impl.ProxyReservationImpl.Proxy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyTest {

    @TempDir Path dir;

    /** A proxy answering with the status; 200 tells the absolute url that came through it. */
    private static LocalServer proxy(int status, AtomicInteger hits) throws Exception {
        // Every request counts as a hit, whatever status is returned.
        return new LocalServer(exchange -> {
            hits.incrementAndGet();
            respond(exchange, status, "via proxy " + exchange.getRequestURI());
        });
    }

    private static String range(int to, String request) {
        // Builds a range from 1 to the given end, one HttpMethodNode with the given arguments, and
        // an append of result.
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
            // The responses name becomes the JSON key banResponses or retryResponses, listing the
            // bad status.
            List<String> lines = ScrapeJobs.lines(dir, ", \"base\": \"http://localhost\"", range(2,
                    "\"proxyGroup\": \"group\", \"proxyFile\": \"" + proxies + "\", \"holdOnReservation\": 300, \""
                            + responses + "\": [" + badStatus + "]"));
            // Both pages arrive through the good proxy, in either order.
            assertEquals(List.of("via proxy http://localhost/p1", "via proxy http://localhost/p2"), lines.stream().sorted().toList());
            // The bad proxy answered once, and its request then went through the good one, which
            // served both pages.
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
    void aFailedOrRedirectedRequestReturnsItsProxyToThePool() throws Exception {
        // p1 fails the node, p2 is redirected to a label and ends there
        try (LocalServer only = new LocalServer(exchange -> respond(exchange,
                exchange.getRequestURI().getPath().equals("/p1") ? 500 : 404, "via proxy"))) {
            Path proxies = dir.resolve("proxies.txt");
            Files.writeString(proxies, only.hostPort() + "\n");
            MetadataScraper scraper = ScrapeJobs.run(dir, """
                {"name": "job", "arguments": {"dir": "%s", "base": "http://localhost"}, "process": [%s, %s]}""".formatted(dir,
                    range(2, "\"proxyGroup\": \"group\", \"proxyFile\": \"" + proxies
                            + "\", \"handler\": {\"404\": \"moved\"}, \"continueOnRedirect\": false"),
                    "{\"plugin\": \"AppendLineToFileNode\", \"label\": \"moved\", \"arguments\": {\"output\": \"{dir}/out.txt\", \"line\": \"moved\"}}"));
            assertEquals(List.of("moved"), Files.readAllLines(dir.resolve("out.txt")));
            // Takes the pool of the only job in the scraper.
            ProxyReservationImpl pool = (ProxyReservationImpl) scraper.getJobs().values().iterator().next().getProxyReservation();
            // The single proxy is free again after both the failed and the redirected request.
            assertEquals(1, pool.getFreeProxies("group"));
        }
    }

    @Test
    void aWaiterThatGotItsProxyIsNotWokenByLaterReleases() throws Exception {
        Path proxies = dir.resolve("proxies.txt");
        // These addresses are never contacted; only the pool's bookkeeping is used.
        Files.writeString(proxies, "127.0.0.1:1\n127.0.0.1:2\n");
        ProxyReservationImpl pool = new ProxyReservationImpl(new FileServiceImpl());
        pool.addProxies(proxies.toString(), "group");
        Proxy first = pool.reserveProxy("group", proxies.toString());
        Proxy second = pool.reserveProxy("group", proxies.toString());
        CountDownLatch secondReleased = new CountDownLatch(1);
        ExecutorService thread = Executors.newSingleThreadExecutor();
        // The wait bound is static and shared, so it is set to 0 for this test and restored to 30
        // in finally.
        ProxyReservationImpl.WAIT_FOR_NEW_PROXY_UPPER_BOUND_MINUTES = 0;
        try {
            Future<?> waiter = thread.submit(() -> {
                // waits several times before it gets the first proxy
                Proxy proxy = pool.reserveProxyBlock("group", proxies.toString());
                secondReleased.await();
                pool.releaseProxy(proxy, "group", 0);
                return null;
            });
            // Gives the waiter time to block before the first proxy is released.
            Thread.sleep(50);
            pool.releaseProxy(first, "group", 0);
            // Spins until the waiter has taken the first proxy, which brings the free count back
            // to 0.
            while (pool.getFreeProxies("group") > 0) {
                Thread.sleep(1);
            }
            // Released after the waiter already holds its proxy. The final count of 2 shows it was
            // not handed out a second time.
            pool.releaseProxy(second, "group", 0);
            secondReleased.countDown();
            waiter.get(5, TimeUnit.SECONDS);
            assertEquals(2, pool.getFreeProxies("group"));
        } finally {
            ProxyReservationImpl.WAIT_FOR_NEW_PROXY_UPPER_BOUND_MINUTES = 30;
            thread.shutdownNow();
        }
    }

    @Test
    void aGroupWithoutFileSendsOneRequestAtATime() throws Exception {
        // active counts requests in progress and most keeps the highest value reached. The 100 ms
        // sleep makes any overlap visible.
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

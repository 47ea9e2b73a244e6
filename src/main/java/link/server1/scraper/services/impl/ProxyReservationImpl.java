package link.server1.scraper.services.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.services.FileService;
import link.server1.scraper.services.ProxyReservation;
import link.server1.scraper.util.StringUtil;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RandomUtils;

/**
 * Proxies are kept per group in free, warning and error sets. Reserving a proxy removes it from
 * the free set, and releasing it adds it back. Known proxies are kept per source file and shared
 * by all groups.
 */
@Slf4j
@RequiredArgsConstructor
public class ProxyReservationImpl implements ProxyReservation {

    /**
     * Threads waiting for proxy stack
     */
    private final Stack<Thread> waitingThreads = new Stack<>();

    @NonNull
    private final FileService fileService;

    /**
     * When this is null, bans are neither persisted nor checked. Each line is the group, ";" and
     * the Proxy's toString. The write in banProxy and the check in insertProxies must keep that
     * same form.
     */
    public static String bannedProxyPath;

    /**
     * Defines the maximum delay requests has to wait for new proxies if all proxies are currently used
     */
    public static int WAIT_FOR_NEW_PROXY_UPPER_BOUND_MINUTES = 30;
    /**
     * Fetched proxies available for usage
     */
    private final ConcurrentMap<String, Set<Proxy>> freeProxies = new ConcurrentHashMap<>(1000);

    /**
     * Proxies with warnings, kept for a later retry
     */
    private final ConcurrentMap<String, Set<Proxy>> warningProxies = new ConcurrentHashMap<>(1000);

    /**
     * Proxies which should be banned
     */
    private final ConcurrentMap<String, Set<Proxy>> errorProxies = new ConcurrentHashMap<>(1000);

    /**
     * All known proxies, by source file
     */
    private final ConcurrentMap<String, Set<Proxy>> knownProxies = new ConcurrentHashMap<>();

    /**
     * A one-user-at-a-time flag per group for the local transport. The group must be registered
     * with addLocalProxyGroup before it is reserved or released.
     */
    private final ConcurrentMap<String, AtomicBoolean> localUsed = new ConcurrentHashMap<>();

    @Override
    public void addProxies(String proxyPath, String proxyGroup) throws NodeException {
        Set<String> proxyGroups = new HashSet<>();
        proxyGroups.add(proxyGroup);
        try {
            insertProxies(proxyPath, proxyGroups);
        } catch (IOException e) {
            throw new NodeException(e, "Could not insert proxies for group " + proxyGroup + " at " + proxyPath);
        }
    }

    private void insertProxies(String proxyPath, Set<String> proxyGroups) throws IOException {
        String body = StringUtil.readBody(new File(proxyPath));
        if (bannedProxyPath != null)
            fileService.ensureFile(bannedProxyPath);


        int newProxies = 0;
        // One "host:port" entry per line, and empty lines are skipped. Only a line without a colon
        // is logged and skipped. A port that is not a number makes parseInt throw out of this
        // method.
        for (String proxy : body.split("\n")) {
            if (!proxy.isEmpty()) {
                String hostname, port;
                try {
                    hostname = proxy.split(":")[0];
                    port = proxy.split(":")[1];
                } catch (Exception e) {
                    log.error("Bad proxy format: {}", proxy);
                    continue;
                }

                // Proxy equality is by hostname and port, so a repeated line or a re-read file is
                // counted once.
                Set<Proxy> known = knownProxies.getOrDefault(proxyPath, new HashSet<>());
                boolean added = known.add(new Proxy(hostname, Integer.parseInt(port)));
                if (added)
                    newProxies++;

                knownProxies.put(proxyPath, known);
            }
        }
        if (newProxies > 0)
            log.info("Added {} proxies for groups {} from '{}'", newProxies, proxyGroups, proxyPath);

        for (String proxyGroup : proxyGroups) {
            // The synchronized sets also serve as the locks taken by the synchronized blocks in
            // the other methods.
            freeProxies.putIfAbsent(proxyGroup, Collections.synchronizedSet(new HashSet<>()));
            warningProxies.putIfAbsent(proxyGroup, Collections.synchronizedSet(new HashSet<>()));
            errorProxies.putIfAbsent(proxyGroup, Collections.synchronizedSet(new HashSet<>()));

            synchronized (freeProxies.get(proxyGroup)) {
                List<String> discarded = new ArrayList<>();

                // Known proxies from every file are offered to the group, except those persisted
                // as banned for this group.
                for (String file : knownProxies.keySet()) {
                    for (Proxy proxy : knownProxies.get(file)) {
                        if (bannedProxyPath != null && fileService.containsLineStartsWith(bannedProxyPath, proxyGroup + ";" + proxy)) {
                            discarded.add(proxyGroup + "::" + proxy.getHostname() + ":" + proxy.getPort());
                            continue;
                        }

                        freeProxies.get(proxyGroup).add(proxy);
                    }
                }
            }
        }
    }

    @Override
    public synchronized Proxy reserveProxy(String proxyGroup, String file) {
        if (proxyGroup == null) {
            return null;
        }

        Proxy result = null;
        synchronized (freeProxies.get(proxyGroup)) {
            for (Iterator<Proxy> it = freeProxies.get(proxyGroup).iterator(); it.hasNext(); ) {
                result = it.next();
                if (knownProxies.get(file).contains(result)) {
                    it.remove();
                    break;
                }
                result = null;
            }

            return result;
        }
    }

    @Override
    public Proxy reserveProxyBlock(String proxyGroup, String file) {
        if (proxyGroup == null) {
            return null;
        }
        Proxy proxy = reserveProxy(proxyGroup, file);

        // Each retry waits a random 0 to 30 minutes inclusive; 30 minutes is 1800000 ms, which
        // fits in an int. An interrupt from releaseProxy cuts the wait short.
        while (proxy == null) {
            int minutes = RandomUtils.nextInt(0, WAIT_FOR_NEW_PROXY_UPPER_BOUND_MINUTES + 1);

            try {
                waitingThreads.push(Thread.currentThread());
                Thread.sleep(minutes * 60000);
            } catch (InterruptedException e) {
                // woken up early by a released proxy
            }
            synchronized (waitingThreads) {
                // Not on the stack any more: releaseProxy popped and interrupted this thread, maybe
                // after the sleep had ended, so the interrupt is cleared here.
                if (!waitingThreads.remove(Thread.currentThread()))
                    Thread.interrupted();
            }
            proxy = reserveProxy(proxyGroup, file);
        }
        return proxy;
    }

    public List<String> getProxyGroups() {
        throw new IllegalStateException("not implemented");
    }

    public int getBannedProxies(String proxyGroup) {
        if (proxyGroup == null) {
            return 0;
        }

        synchronized (errorProxies.get(proxyGroup)) {
            return errorProxies.get(proxyGroup).size();
        }
    }

    public int getBadProxies(String proxyGroup) {
        if (proxyGroup == null) {
            return 0;
        }

        synchronized (warningProxies.get(proxyGroup)) {
            return warningProxies.get(proxyGroup).size();
        }
    }

    public int getFreeProxies(String proxyGroup) {
        if (proxyGroup == null) {
            return 0;
        }

        synchronized (freeProxies.get(proxyGroup)) {
            return freeProxies.get(proxyGroup).size();
        }
    }

    @Override
    public void banProxy(Proxy proxy, String proxyGroup) {
        if (proxyGroup == null || proxy == null) {
            return;
        }

        synchronized (errorProxies.get(proxyGroup)) {
            Set<Proxy> syncSet = errorProxies.get(proxyGroup);

            if (bannedProxyPath != null)
                fileService.appendToFile(bannedProxyPath, proxyGroup + ";" + proxy);
            syncSet.add(proxy);
        }

        synchronized (freeProxies.get(proxyGroup)) {
            Set<Proxy> syncSet = freeProxies.get(proxyGroup);
        }
    }

    @Override
    public void retryProxy(Proxy proxy, String proxyGroup) {
        if (proxyGroup == null || proxy == null) {
            return;
        }

        synchronized (warningProxies.get(proxyGroup)) {
            warningProxies.get(proxyGroup).add(proxy);
        }
    }

    @Override
    @SneakyThrows
    public void releaseProxy(@NonNull Proxy proxy, @NonNull String proxyGroup, @NonNull Integer waitUntilRelease) {
        // The caller's thread sleeps for waitUntilRelease ms before the proxy becomes free again.
        Thread.sleep(waitUntilRelease);

        synchronized (freeProxies.get(proxyGroup)) {
            freeProxies.get(proxyGroup).add(proxy);

            // Interrupts the most recently pushed waiter so it retries its reservation right away.
            synchronized (waitingThreads) {
                if (!waitingThreads.isEmpty()) {
                    waitingThreads.pop().interrupt();
                }
            }
        }
    }

    public void resetBadProxies() {
        Set<String> groups = new HashSet<>(warningProxies.keySet());
        resetBadProxies(groups);
    }

    /**
     * Each group's warning lock and free lock are taken one after the other, never both at once.
     */
    private void resetBadProxies(@NonNull Set<String> proxyGroups) {
        Map<String, List<Proxy>> proxyGroupToAdd = new HashMap<>();
        for (String proxyGroup : proxyGroups) {
            proxyGroupToAdd.put(proxyGroup, new ArrayList<>());
        }

        for (String proxyGroup : proxyGroups) {
            synchronized (warningProxies.get(proxyGroup)) {
                for (Iterator<Proxy> it = warningProxies.get(proxyGroup).iterator(); it.hasNext(); ) {
                    proxyGroupToAdd.get(proxyGroup).add(it.next());
                    it.remove();
                }
            }
            synchronized (freeProxies.get(proxyGroup)) {
                freeProxies.get(proxyGroup).addAll(proxyGroupToAdd.get(proxyGroup));

                if (proxyGroupToAdd.get(proxyGroup).size() > 0)
                    log.info("Retry {} bad proxies for {} group", proxyGroupToAdd.get(proxyGroup).size(), proxyGroup);
            }
        }
    }

    @Override
    @SneakyThrows
    public void reserveLocalTransport(@NonNull String proxyGroup) {
        synchronized (localUsed.get(proxyGroup)) {
            AtomicBoolean localUsed = this.localUsed.get(proxyGroup);
            // The loop re-checks the flag after every wakeup. After notifyAll only one waiter sets
            // it, and the others wait again.
            while (localUsed.get())
                localUsed.wait();
            localUsed.set(true);
        }
    }

    @Override
    @SneakyThrows
    public void releaseLocalTransport(@NonNull String proxyGroup, @NonNull Integer waitUntilRelease) {
        Thread.sleep(waitUntilRelease);

        synchronized (localUsed.get(proxyGroup)) {
            AtomicBoolean localUsed = this.localUsed.get(proxyGroup);
            localUsed.set(false);
            localUsed.notifyAll();
        }
    }

    @Override
    public void addLocalProxyGroup(@NonNull String proxyGroup) {
        localUsed.put(proxyGroup, new AtomicBoolean(false));
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    public static class Proxy {
        String hostname;
        int port;
    }
}

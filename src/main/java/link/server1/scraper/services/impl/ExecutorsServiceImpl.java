package link.server1.scraper.services.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import link.server1.scraper.services.ExecutorsService;

/**
 * One pool per name that grows as needed, since nodes wait on each other; idle threads end after a
 * second, so the program exits after its last job.
 */
public class ExecutorsServiceImpl implements ExecutorsService {

    private final Map<String, ExecutorService> services = new ConcurrentHashMap<>();

    @Override
    public ExecutorService getService(String name) {
        // computeIfAbsent makes concurrent first calls for one name share a single pool. The
        // SynchronousQueue holds no tasks, so each task goes to an idle thread or a new one.
        return services.computeIfAbsent(name,
                n -> new ThreadPoolExecutor(0, Integer.MAX_VALUE, 1, TimeUnit.SECONDS, new SynchronousQueue<>()));
    }
}

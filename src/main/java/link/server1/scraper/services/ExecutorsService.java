package link.server1.scraper.services;

import java.util.concurrent.ExecutorService;

/** Shared thread pools by name: "pipeline", "fileio", "health". */
public interface ExecutorsService {

    /**
     * AbstractNode asks for "pipeline" unless a node names another service.
     */
    ExecutorService getService(String name);
}

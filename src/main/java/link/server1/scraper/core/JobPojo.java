package link.server1.scraper.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.services.ExecutorsService;
import link.server1.scraper.services.FileService;
import link.server1.scraper.services.HttpService;
import link.server1.scraper.services.ProxyReservation;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** A converted job: its arguments, its expanded process definitions, their nodes and the services. */
@Getter
@RequiredArgsConstructor
public class JobPojo {

    private final String name;
    public final Map<String, Object> initialArguments;
    /** The node definitions, fragments expanded; stage index = position */
    private final List<Map<String, Object>> process;
    private final List<Node> nodes = new ArrayList<>();

    private final FileService fileService;
    private final ExecutorsService executors;
    private final HttpService httpService;
    private final ProxyReservation proxyReservation;

    /** The node with the given label, else the one at the given stage index. */
    public Node getProcessNode(String target) throws NodeException {
        for (int i = 0; i < process.size(); i++) {
            if (target.equals(process.get(i).get("label"))) {
                // Relies on process and nodes having the same order and size.
                return nodes.get(i);
            }
        }
        try {
            // Non-numeric text and indices out of range both end in NodeException.
            return nodes.get(Integer.parseInt(target));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new NodeException("Unknown node '" + target + "' in job " + name, "Fix scrape definition");
        }
    }
}

/*
 * Reads a JSON scrape file and flattens its "process" entries into one ordered list of node
 * definitions, where each entry is a node, a nested list or a fragment file name. It merges the
 * file's own arguments with those of the argument files, then builds a JobPojo holding the
 * arguments, the list and the shared services. For each definition it finds a plugin by name,
 * pinned to a version when the node dependency file lists one, and creates the plugin's node with
 * a stage index equal to its position. Once all nodes exist, it initialises each one. writePojo
 * writes the name, arguments and flattened process back as a single scrape file.
 */
package link.server1.scraper.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import link.server1.scraper.exceptions.ValidationException;
import link.server1.scraper.services.ExecutorsService;
import link.server1.scraper.services.FileService;
import link.server1.scraper.services.HttpService;
import link.server1.scraper.services.ProxyReservation;
import link.server1.scraper.util.StringUtil;

import lombok.RequiredArgsConstructor;

/** Turns job definitions into runnable jobs. */
@RequiredArgsConstructor
public class JobFactory {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Lets readValue and convertValue return a typed Map<String, Object> instead of a raw Object.
     */
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() {};

    private final PluginBean pluginBean;
    private final FileService fileService;
    private final ExecutorsService executorsService;
    private final HttpService httpService;
    private final ProxyReservation proxyReservation;

    public List<AbstractMetadata> getPlugins() {
        return pluginBean.getPlugins();
    }

    public JobPojo convertScrapeJob(JobDefinition definition) throws IOException, ValidationException {
        Map<String, Object> scrape = MAPPER.readValue(new File(definition.getScrapeFile()), MAP);

        List<Map<String, Object>> process = new ArrayList<>();
        // A missing "process" key, or a value that is not a list, object or string, adds nothing,
        // so the job has no nodes.
        expand(scrape.get("process"), definition.getFragmentFolders(), process);

        Map<String, Object> arguments = new HashMap<>();
        // Arguments from the scrape file go in first, and each argument file then overwrites the
        // keys it shares, in list order: a scrape value {"a":1} followed by a file with {"a":2}
        // gives a=2.
        if (scrape.get("arguments") != null) {
            arguments.putAll(MAPPER.convertValue(scrape.get("arguments"), MAP));
        }
        for (String file : definition.getArgumentFiles()) {
            arguments.putAll(MAPPER.readValue(new File(file), MAP));
        }
        // Null values are dropped here because the ConcurrentHashMap copy made for each node
        // rejects null values and would throw NullPointerException.
        arguments.values().removeIf(Objects::isNull);

        // Every dependency line is validated before any node is created.
        Map<String, String> versions = readNodeDependencies(definition.getNodeDependencyFile());

        JobPojo job = new JobPojo((String) scrape.get("name"), arguments, process,
                fileService, executorsService, httpService, proxyReservation);
        for (Map<String, Object> nodeDefinition : process) {
            // A definition without a "plugin" key is looked up under the text "null".
            String plugin = String.valueOf(nodeDefinition.get("plugin"));
            // versions.get gives null for a plugin that is not pinned, and findPlugin then takes
            // the first plugin of that name in list order.
            AbstractMetadata metadata = findPlugin(plugin, versions.get(plugin));
            if (metadata == null) {
                throw new ValidationException("Unknown plugin '" + plugin + "' in " + definition.getScrapeFile());
            }
            try {
                Node node = metadata.getNode();
                // The current node count equals the definition's position in process, and
                // AbstractNode.init and JobPojo.getProcessNode both rely on that match.
                node.setStageIndex(job.getNodes().size());
                job.getNodes().add(node);
            } catch (ReflectiveOperationException e) {
                throw new ValidationException("Could not create node " + plugin + ": " + e);
            }
        }
        // Initialisation runs as a second pass, so every node of the job already exists, with its
        // stage index, before any node initialises.
        for (Node node : job.getNodes()) {
            // Each node gets its own copy of the arguments and an empty owner map, so changes one
            // node makes to its map do not reach the others.
            node.init(job, new ReservedMap<>(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(arguments)));
        }
        return job;
    }

    /** Writes the job as one self-contained scrape file. */
    public void writePojo(String path, JobPojo job) throws IOException {
        // LinkedHashMap keeps the written keys in the order name, arguments, process.
        Map<String, Object> scrape = new LinkedHashMap<>();
        scrape.put("name", job.getName());
        scrape.put("arguments", job.getInitialArguments());
        // The process is already flattened, with fragments inlined, so the written file needs no
        // fragment folders.
        scrape.put("process", job.getProcess());
        MAPPER.writeValue(new File(path), scrape);
    }

    /** Adds the nodes of an entry of "process": a node, a list of entries or a fragment file name. */
    @SuppressWarnings("unchecked")
    private void expand(Object entry, List<String> fragmentFolders, List<Map<String, Object>> process)
            throws IOException, ValidationException {
        // Lists are expanded element by element in order. An object is one node definition. A
        // string names a fragment whose parsed content is expanded again, so a fragment may hold a
        // list or name further fragments. Any other value, such as a number or null, adds nothing.
        if (entry instanceof List) {
            for (Object element : (List<Object>) entry) {
                expand(element, fragmentFolders, process);
            }
        } else if (entry instanceof Map) {
            process.add((Map<String, Object>) entry);
        } else if (entry instanceof String) {
            expand(MAPPER.readValue(findFragment((String) entry, fragmentFolders), Object.class), fragmentFolders, process);
        }
    }

    private File findFragment(String name, List<String> fragmentFolders) throws ValidationException {
        // The first folder in list order that holds a regular file of that name wins: with folders
        // [a, b] both holding x, a/x is used.
        for (String folder : fragmentFolders) {
            File fragment = new File(folder, name);
            if (fragment.isFile()) {
                return fragment;
            }
        }
        throw new ValidationException("Fragment '" + name + "' not found in " + fragmentFolders);
    }

    /** Plugin versions by name from the node dependency file; every line must name an available plugin. */
    private Map<String, String> readNodeDependencies(String path) throws IOException, ValidationException {
        Map<String, String> versions = new HashMap<>();
        // Without a dependency file, the map stays empty and every plugin is looked up by name
        // only.
        if (path == null || !new File(path).isFile()) {
            return versions;
        }
        for (String line : StringUtil.readBodyToList(new File(path))) {
            if (line.isBlank()) {
                continue;
            }
            // A line "http:1.2" splits into ["http", "1.2"]. A line with no colon, or with more
            // than one, gives a length other than 2 and is rejected.
            String[] dependency = line.trim().split(":");
            if (dependency.length != 2 || findPlugin(dependency[0], dependency[1]) == null) {
                throw new ValidationException("Node dependency '" + line + "' of " + path + " is not available");
            }
            versions.put(dependency[0], dependency[1]);
        }
        return versions;
    }

    private AbstractMetadata findPlugin(String name, String version) {
        for (AbstractMetadata plugin : getPlugins()) {
            // A null version matches any version of the name, and the first match in the plugin
            // list is returned.
            if (plugin.getName().equals(name) && (version == null || plugin.getVersion().equals(version))) {
                return plugin;
            }
        }
        return null;
    }
}

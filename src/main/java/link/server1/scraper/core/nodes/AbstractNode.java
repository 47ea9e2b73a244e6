/*
 * Base class for nodes. init reads the node's definition at its stage index, takes its name from
 * "name" or else "plugin", and fills every field marked @Mandatory or @Optional, in the class and
 * its superclasses, from "arguments" or from the optional default. Template fields get their raw
 * value and MapKey fields their key. @Argument fields get placeholders replaced from the job
 * arguments and then go through a converter, and all other fields are converted by Jackson. After
 * init, forward and goTo pass maps to other nodes of the same job, getOutput describes the default
 * edge, and dispatch runs work on the node's own pool or on a named shared executor.
 */
package link.server1.scraper.core.nodes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import link.server1.scraper.annotations.Argument;
import link.server1.scraper.annotations.EnsureFile;
import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.annotations.Optional;
import link.server1.scraper.core.ControlFlow;
import link.server1.scraper.core.JobPojo;
import link.server1.scraper.core.MapKey;
import link.server1.scraper.core.Node;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.exceptions.ValidationException;
import link.server1.scraper.util.NodeUtil;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of every node: fills the annotated fields from the node's arguments and passes maps on to
 * the next or a labelled node.
 */
@NodePlugin
public abstract class AbstractNode implements Node {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** If false, the stream ends in this node instead of going on to the next one */
    @Optional("true")
    protected Boolean forward;

    /** Size of the node's own thread pool; without it the job's shared executors are used */
    @Optional
    @Argument
    protected Integer threads;

    /**
     * Set by init; forward, goTo, log and dispatch need init to have run first.
     */
    protected JobPojo jobPojo;

    @Getter @Setter private int stageIndex;

    private String name;

    /**
     * Stays null unless "threads" is given.
     */
    private ExecutorService pool;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void init(@NonNull JobPojo job, @NonNull ReservedMap<String, Object> args) throws ValidationException {
        this.jobPojo = job;
        // The stage index must be set before init, as JobFactory does; otherwise the default 0
        // reads the first definition.
        Map<String, Object> definition = job.getProcess().get(stageIndex);
        // For {"plugin":"http"} the name is "http"; a "name" key that holds null gives "null".
        name = String.valueOf(definition.getOrDefault("name", definition.get("plugin")));
        Object arguments = definition.get("arguments");
        // A missing or non-object "arguments" counts as empty, so every mandatory field fails and
        // every optional field takes its default.
        Map<?, ?> values = arguments instanceof Map ? (Map<?, ?>) arguments : Map.of();

        // Walks from the concrete class up to Object, so inherited fields such as forward, threads
        // and the ProxyNode fields are filled too.
        for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Optional optional = field.getAnnotation(Optional.class);
                if (field.getAnnotation(Mandatory.class) == null && optional == null) {
                    continue;
                }
                // containsKey separates an explicit null, which goes to setField as is, from a
                // missing key, which takes the default.
                Object value = values.get(field.getName());
                if (!values.containsKey(field.getName())) {
                    if (optional == null) {
                        throw new ValidationException("Missing mandatory argument '" + field.getName() + "' of node " + name);
                    }
                    // A default that parses to JSON null leaves the field at its initial value.
                    value = readDefault(optional.value());
                    if (value == null) {
                        continue;
                    }
                }
                // Needed to write protected and private fields declared in other classes and
                // packages.
                field.setAccessible(true);
                try {
                    setField(field, value, args);
                } catch (ReflectiveOperationException | IllegalArgumentException | NodeException e) {
                    throw new ValidationException("Invalid argument '" + field.getName() + "' of node " + name + ": " + e.getMessage());
                }
            }
        }

        if (threads != null) {
            // Core size equals maximum size and the queue is unbounded, so extra tasks wait in the
            // queue rather than being rejected. A threads value of 0 or below makes this
            // constructor throw IllegalArgumentException.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            // Lets idle threads end after one second, so an idle node holds no threads.
            executor.allowCoreThreadTimeOut(true);
            pool = executor;
        }
    }

    private void setField(Field field, Object value, Map<String, Object> args)
            throws ReflectiveOperationException, NodeException, ValidationException {
        boolean ensureFile = field.getAnnotation(EnsureFile.class) != null;
        Argument argument = field.getAnnotation(Argument.class);
        if (Template.class.isAssignableFrom(field.getType())) {
            // The field must already hold an instance, like fixedProxy's initialiser, because its
            // object is fetched rather than replaced. The raw value is stored, and placeholders
            // are replaced per map at each eval.
            Template<?> template = (Template<?>) field.get(this);
            template.setTemplate(value);
            if (ensureFile) {
                template.ensureFiles(jobPojo.getFileService());
            }
            return;
        }
        // The value is cast to String and becomes the key that eval looks up in each map.
        if (MapKey.class.isAssignableFrom(field.getType())) {
            ((MapKey<?>) field.get(this)).key = (String) value;
            return;
        }
        if (argument != null) {
            // Non-string values are written as JSON text, so placeholders inside lists and objects
            // are replaced too; [1,2] becomes "[1,2]".
            Object text = value == null || value instanceof String ? value : MAPPER.valueToTree(value).toString();
            Object replaced = NodeUtil.replaceArguments(text, args);
            // invoke with a null target requires the converter to declare a static convert(String,
            // Class).
            value = argument.converter().getMethod("convert", String.class, Class.class)
                    .invoke(null, replaced == null ? null : String.valueOf(replaced), field.getType());
        } else {
            // Jackson converts to the full generic type, so [404] becomes a List<Integer>; no
            // placeholders are replaced here.
            value = MAPPER.convertValue(value, MAPPER.constructType(field.getGenericType()));
        }
        field.set(this, value);
        // The file is created once, at init, from the converted value; for Template fields this
        // happens at each eval instead.
        if (ensureFile && value != null) {
            try {
                jobPojo.getFileService().ensureFile(value.toString());
            } catch (IOException e) {
                throw new ValidationException("Could not create file " + value + ": " + e.getMessage());
            }
        }
    }

    /** The default of an optional argument is JSON; other text is the string itself. */
    private static Object readDefault(String value) {
        // "true" gives Boolean true, "5000" gives Integer 5000 and "[]" gives an empty list; text
        // that is not JSON stays a String.
        try {
            return MAPPER.readValue(value, Object.class);
        } catch (JsonProcessingException e) {
            return value;
        }
    }

    public JobPojo getJobPojo() {
        return jobPojo;
    }

    @Override
    public String getName() {
        return name;
    }

    protected void start(ReservedMap<String, Object> map) {
        log(NodeLogLevel.TRACE, "start {}", map);
    }

    protected void finish(ReservedMap<String, Object> map) {
        log(NodeLogLevel.TRACE, "finish {}", map);
    }

    private boolean hasNext() {
        // A null forward counts as true, and the last stage has no next: with 3 nodes, stage 2
        // checks 3 < 3 and stops.
        return !Boolean.FALSE.equals(forward) && stageIndex + 1 < jobPojo.getNodes().size();
    }

    /** Passes the map on to the next stage. */
    protected void forward(ReservedMap<String, Object> map) throws NodeException {
        if (hasNext()) {
            // The call is synchronous, so the next node's accept finishes before this one returns,
            // and a chain of stages nests on one thread.
            jobPojo.getNodes().get(stageIndex + 1).accept(map);
        }
    }

    /** Passes the map on to the node with the given label or stage index. */
    protected void goTo(ReservedMap<String, Object> map, String target) throws NodeException {
        // Labels are tried before stage indexes, and an unknown target throws NodeException to the
        // caller.
        jobPojo.getProcessNode(target).accept(map);
    }

    /** The name of the target node, or the target itself when there is no such node. */
    protected String nameOf(String target) {
        try {
            return jobPojo.getProcessNode(target).getName();
        } catch (NodeException e) {
            return target;
        }
    }

    @Override
    public List<ControlFlow.Flow> getOutput() {
        List<ControlFlow.Flow> flows = new ArrayList<>();
        if (hasNext()) {
            // The default edge has an empty label and targets the next index as text: stage 0
            // gives "1".
            String next = String.valueOf(stageIndex + 1);
            flows.add(new ControlFlow.Flow(nameOf(next), "", next));
        }
        return flows;
    }

    protected void log(NodeLogLevel level, String format, Object... args) {
        // For job "j" and node "http" this gives "[j|http] start {}".
        String message = "[" + jobPojo.getName() + "|" + name + "] " + format;
        switch (level) {
            case TRACE:
                logger.trace(message, args);
                break;
            case DEBUG:
                logger.debug(message, args);
                break;
            case INFO:
                logger.info(message, args);
                break;
            case WARN:
                logger.warn(message, args);
                break;
            default:
                logger.error(message, args);
        }
    }

    /** The job's executor of that name, or the node's own pool when "threads" is set. */
    protected ExecutorService getService(String name) {
        // When the node has its own pool, the name is ignored.
        return pool != null ? pool : jobPojo.getExecutors().getService(name);
    }

    protected <T> Future<T> dispatch(Callable<T> callable) {
        // Work without a named service runs on the "pipeline" executor.
        return dispatch(callable, "pipeline");
    }

    protected <T> Future<T> dispatch(Callable<T> callable, String service) {
        // Exceptions thrown by the callable surface only through the returned Future.
        return getService(service).submit(callable);
    }
}

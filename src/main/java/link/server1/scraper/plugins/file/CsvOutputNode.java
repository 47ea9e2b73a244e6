package link.server1.scraper.plugins.file;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import link.server1.scraper.annotations.Argument;
import link.server1.scraper.annotations.EnsureFile;
import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.annotations.Optional;
import link.server1.scraper.core.ControlFlow;
import link.server1.scraper.core.JobPojo;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.exceptions.ValidationException;

import lombok.NonNull;

/**
 * Appends 'line' unless a line starting with 'check' is already in the output file. On a hit it
 * can jump to goToCached, carrying the found line.
 */
@NodePlugin("0.1.0")
public final class CsvOutputNode extends AbstractNode {

    /* 8. Write to CSV
     { "name": "Write to CSV", "plugin": "CsvOutputNode", "arguments": {
        "output": "{input}",
          "line": "{name};{fullName}",
                "goToCached": "Scan",
                "putLine": "{csvFileLine}"
     }*/

    /** A line is only added if no line in the file starts with the check string */
    @Mandatory
    private final Template<String> check = new Template<>() {};

    /** Line to write to file */
    @Mandatory
    private final Template<String> line = new Template<>() {};

    /** File to write to */
    @Mandatory @Argument @EnsureFile
    private String output;

    /** Name of the stream to redirect if the entry is cached */
    @Optional
    private String goToCached;

    /** Name of the variable to put the cached line into, for going to the next stream */
    @Optional
    private String putLine;

    /** Counter for new entries */
    private final AtomicInteger newEntries = new AtomicInteger(0);

    @Override
    public void init(@NonNull JobPojo job, @NonNull ReservedMap<String, Object> expectedFields) throws ValidationException {
        super.init(job, expectedFields);
        // Runs about once a minute, reads and zeroes the counter, and logs only nonzero counts. An
        // interrupt ends the loop through Thread.interrupted or through the exception from sleep.
        getService("health").submit(() -> {
            while(!Thread.interrupted()) {
                int newEntries = this.newEntries.getAndSet(0);
                if(newEntries>0) {
                    log(NodeLogLevel.INFO, "{} new output entries", newEntries);
                }
                Thread.sleep(60000L);
            }
            return null;
        });
    }

    @Override
    public void accept(ReservedMap<String, Object> map) throws NodeException {
        start(map);
        final String check = this.check.eval(map);
        try {
            // The match is on a prefix: a check of "ab" also matches a stored line "abc;x".
            String firstLine = getJobPojo().getFileService().getFirstLineStartsWith(output, check);
            if(firstLine == null) {
                // 'line' is evaluated only on a miss, so values used only by the written line need
                // not exist on the cached path.
                final String line = this.line.eval(map);
                getJobPojo().getFileService().appendToFile(output, line);
            }else {
                if(goToCached != null) {
                    // The found line is stored before the jump so the target stream can read it
                    // from putLine.
                    map.put(putLine, firstLine);
                    goTo(map, goToCached);
                }
            }
        } catch (IOException e) {
            log(NodeLogLevel.ERROR, "Failed to generate output: {}", e.getMessage());
            throw new NodeException(e.getMessage(), "Failed to generate output; Check system");
        }
        // On a hit with goToCached unset, nothing is written and the map is forwarded as on a
        // miss.
        forward(map);finish(map);
    }

    @Override
    public String getName() {
        return super.getName() + "\n" + output;
    }

    @Override
    public List<ControlFlow.Flow> getOutput() {
        List<ControlFlow.Flow> flows = new ArrayList<>(super.getOutput());
        if(goToCached != null) {
            flows.add(new ControlFlow.Flow(nameOf(goToCached), "cached line", goToCached));
        }
        return flows;
    }
}

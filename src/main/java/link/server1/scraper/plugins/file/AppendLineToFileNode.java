/*
 * Appends one evaluated line to a file as a pipeline node. accept evaluates the line and file-name
 * templates against the incoming map, writes the line plus a line separator at the end of the
 * file, and then finishes and forwards the same map.
 */
package link.server1.scraper.plugins.file;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import link.server1.scraper.annotations.EnsureFile;
import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;

import lombok.NonNull;

@NodePlugin("0.1.0")
public final class AppendLineToFileNode extends AbstractNode {

    // json schema
    //   { "id": 6, "name": "Append to file", "plugin": "AppendLineToFileNode", "arguments": {
    //     "output": "{input}",
    //       "line": "{id}"
    //  }

    /** Name of the file to append the line to */
    @Mandatory @EnsureFile
    private final Template<String> output = new Template<>(){};

    /** Line to append */
    @Mandatory
    private final Template<String> line = new Template<>(){};

    @Override
    public void accept(@NonNull ReservedMap<String, Object> map) throws NodeException {
        start(map);
        String content = line.eval(map);
        String output  = this.output.eval(map);
        try {
            // The true flag opens the stream in append mode instead of truncating.
            // Try-with-resources closes the writer, so the line is flushed before the node
            // forwards.
            try(PrintWriter fos = new PrintWriter(new FileOutputStream(output, true))) {
                fos.println(content);
            }
        } catch (IOException e) {
            log(NodeLogLevel.ERROR, "IO read error: {}", e.getMessage());
            // Failing to open the file aborts the node here, so finish and forward are skipped.
            throw new NodeException(e.getMessage(), "IO read error, check system");
        }
        finish(map);forward(map);
    }
}

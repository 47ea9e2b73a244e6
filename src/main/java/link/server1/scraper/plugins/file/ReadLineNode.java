package link.server1.scraper.plugins.file;

import java.io.IOException;

import link.server1.scraper.annotations.Argument;
import link.server1.scraper.annotations.EnsureFile;
import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;

import lombok.NonNull;

/** Reads the first line of a file that starts with the 'check' string into a variable. */
@NodePlugin("0.1.0")
public final class ReadLineNode extends AbstractNode {

    /* 10. Read for URL
        { "id": 10, "name": "Read for return URL", "plugin": "ReadLineNode", "arguments": {
          "put": "urlLine",
          "path": "processed.csv",
          "check": "{id};{_url}"
      }*/

    /** Prefix of the line to look for */
    @Mandatory
    private Template<String> check = new Template<>() {};

    /** Path of the file to search */
    @Mandatory @Argument @EnsureFile
    private String path;

    /** Name of the variable to put the line. If no line is found, will be null */
    @Mandatory
    private String put;

    @Override
    public void accept(@NonNull ReservedMap<String, Object> map) throws NodeException {
        start(map);
        // check is a prefix. With id 7, "{id};{_url}" starts "7;", so the ';' keeps it from
        // matching lines for id 70.
        final String check = this.check.eval(map);
        try {
            // If no line matches, null is stored under 'put' and the map is still forwarded.
            map.put(put, getJobPojo().getFileService().getFirstLineStartsWith(path, check), this);
            forward(map);
        } catch (IOException e) {
            e.printStackTrace();
            log(NodeLogLevel.ERROR, "IO read error: {}", e.getMessage());
            throw new NodeException(e.getMessage(), "IO read error, check system");
        }
        finish(map);
    }
}

package link.server1.scraper.plugins.file;

import java.io.File;
import java.io.IOException;

import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.annotations.Optional;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.util.StringUtil;

import lombok.NonNull;

/**
 * Reads a whole file into the variable named by 'put', either as one string or as a list.
 */
@NodePlugin("0.4.0")
public final class ReadFileNode extends AbstractNode {
    /* 9. Read parent CSV
        { "id": 9, "name": "Read parent CSV", "plugin": "ReadFileNode", "arguments": {
        "put": "entries",
        "asList": "true",
        "path": "{input}"
     }*/

    /** Path to the file */
    @Mandatory
    private Template<String> path = new Template<>(){};

    /** Name of the variable to put the body */
    @Optional("\"result\"")
    private String put;

    /** Separator string for the lines */
    @Optional("\"\\n\"")
    private String separator;

    /** If true, the body is read into a list */
    @Optional("false")
    private Boolean asList;

    @Override
    public void accept(@NonNull ReservedMap<String, Object> map) throws NodeException {
        start(map);
        String path = this.path.eval(map);

        try {
            // asList is unboxed and defaults to false, and put defaults to "result". In list mode
            // the separator is not used; otherwise readBody receives it, and it defaults to "\n".
            if(asList) map.put(put, StringUtil.readBodyToList(new File(path)));
            else map.put(put, StringUtil.readBody(new File(path), separator));
        } catch (IOException e) {
            log(NodeLogLevel.ERROR, "Could not read file: {}", e.getMessage());
            throw new NodeException(e.getMessage(), "Check IO error");
        }
        finish(map);forward(map);
    }
}

/*
 * Empties a file by opening a PrintWriter on it and closing it at once, which creates the file or
 * truncates it to zero length. Missing parent directories are created first, and the unchanged map
 * is then finished and forwarded.
 */
package link.server1.scraper.plugins.file;

import ch.qos.logback.core.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;

import lombok.NonNull;

@NodePlugin("0.2.1")
public final class ClearFileNode extends AbstractNode {

    @Mandatory
    private Template<String> path = new Template<>() {};

    @Override
    public void accept(@NonNull ReservedMap<String, Object> map) throws NodeException {
        start(map);
        String path = this.path.eval(map);
        try {
            // The parent directories must exist first, or opening the writer throws
            // FileNotFoundException for a new nested path.
            FileUtil.createMissingParentDirectories(new File(path));
            new PrintWriter(new File(path)).close();
        }catch (FileNotFoundException e) {
            log(NodeLogLevel.ERROR, "Could not clear file at {}: {}", path, e.getMessage());
            // The node stops here, so finish and forward never run for this map.
            throw new NodeException(e.getMessage());
        }
        finish(map);forward(map);
    }
}

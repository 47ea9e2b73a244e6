package link.server1.scraper.plugins.file;

import java.io.IOException;

import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.core.JobPojo;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.exceptions.ValidationException;
import link.server1.scraper.util.FileUtil;

import lombok.NonNull;

/**
 * Watches a file for changes and triggers the execution of a sub-tree.
 */
@NodePlugin("0.1.0")
public final class OnFileChangedNode extends AbstractNode implements FileUtil.OnFileChange {

    // 1. Watch CSV
    //  { "id": 1, "name": "Input CSV file", "plugin": "OnFileChangedNode", "arguments": {
    //   "path": "links.csv",
    //     "onFileChanged": "",
    //       "threads": 10
    //   }

    /** Path of the file to watch */
    @Mandatory
    private Template<String> path = new Template<>() {};

    /** Stream to pick-up when a file is written to */
    @Mandatory
    private String onFileChanged;

    /**
     * Every change notice starts onFileChanged from this map taken at init, not from a map passed
     * to accept.
     */
    private ReservedMap<String, Object> initialMap;

    @Override
    public void init(JobPojo job, ReservedMap<String, Object> args) throws ValidationException {
        super.init(job, args);
        initialMap = ReservedMap.copy(args);

        // The watch runs on the 'fileio' service so init can return; it lasts until watchFile
        // returns or fails.
        dispatch(() -> {
            try {
                FileUtil.watchFile(path.eval(args), this);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                log(NodeLogLevel.ERROR, "Stopped file watch: {}", e.getMessage());
            } catch (NodeException e) {
                // path is evaluated against the init arguments, so it can only use values present
                // at init.
                throw new ValidationException("Could not evaluate 'path' argument");
            }
            return null;
        }, "fileio");
    }

    @Override
    public void accept(@NonNull ReservedMap<String, Object> map) throws NodeException {
        // Maps passed in are only forwarded; the real work starts from file change notices.
        log(NodeLogLevel.INFO, "No-op");
        forward(map);
    }

    @Override
    public void accept(String filepath) {
        // Each change notice dispatches one run of onFileChanged.
        dispatch(() -> {
            goTo(initialMap, onFileChanged);
            return null;
        });
    }
}

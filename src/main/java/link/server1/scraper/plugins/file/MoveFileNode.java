/*
 * Moves a file by copying it and then deleting the source. The destination and file templates are
 * evaluated, and the source is resolved inside the job's temporary directory when temp is true.
 * The destination's parent directories are created, the bytes are streamed across, and the source
 * is removed before the map is finished and forwarded.
 */
package link.server1.scraper.plugins.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.annotations.Optional;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.util.FileUtil;

import lombok.NonNull;

import org.apache.commons.io.IOUtils;

@NodePlugin("0.1.1")
public final class MoveFileNode extends AbstractNode {

    // 12. Move a file
    //   { "id": 12, "name": "Copy Images", "plugin": "MoveFileNode", "arguments": {
    //     "destination": "image/{name}",
    //     "file": "{image}"
    //   }

    /** Destination path. Should specify the file name. */
    @Mandatory
    private Template<String> destination = new Template<>() {};

    /** The file name in the workspace, or temporary workspace if "temp" is true */
    @Mandatory
    private Template<String> file = new Template<>(){};

    /** Indicates if the workspace file is in the temporary directory. */
    @Optional("false")
    private Boolean temp;

    @Override
    public void accept(@NonNull ReservedMap<String, Object> map) throws NodeException {
        start(map);
        String destination = this.destination.eval(map);
        String file        = this.file.eval(map);
        // Example: with temp true, a temporary directory "work/tmp" and file "a.png", the path is
        // "work/tmp" + separator + "a.png". With temp false, the file value is used as given.
        String path        = (temp ? getJobPojo().getFileService().getTemporaryDirectory().getPath() + File.separator : "") + file;
        try {
            log(NodeLogLevel.INFO, "[\uD83D\uDD8D] {}", destination);
            // mkdirs returns false when the directories already exist. The result is ignored, and
            // the open below fails if they could not be created.
            new File(FileUtil.getParentPath(destination).toString()).mkdirs();
            // FileOutputStream truncates an existing destination, so a file already at that path
            // is overwritten.
            try (FileInputStream in = new FileInputStream(new File(path)); FileOutputStream out = new FileOutputStream(new File(destination))) {
                IOUtils.copy(in, out);
            }
        } catch (Exception e) {
            // Any exception, including a missing source, aborts before the delete, so the source
            // is kept.
            log(NodeLogLevel.ERROR, "Could not copy file to destination: {} -> {}: {}", path, destination, e);
            throw new NodeException("Could not copy file from " + path + " to " + destination, "Check filesystem");
        }
        // A failed delete only warns, because the copy has already succeeded and the map is still
        // forwarded.
        if(!new File(path).delete()) {
            log(NodeLogLevel.WARN, "Could not delete file after move: {}", path);
        }
        finish(map);forward(map);
    }

}

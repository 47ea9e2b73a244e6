package link.server1.scraper.plugins.file;

import java.io.FileOutputStream;
import java.io.IOException;

import link.server1.scraper.annotations.EnsureFile;
import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;

import lombok.NonNull;

import org.apache.commons.codec.binary.Base64;

/**
 * Decodes the base64 text and writes the bytes to 'output', replacing any file already there.
 */
@NodePlugin("0.1.0")
public final class BytesToFileNode extends AbstractNode {
    /*
         {
            "name": "Create images", "plugin": "BytesToFileNode", "arguments": {
              "output": "Images/{input.name}{=input.extension}",
              "base64Content": "{loadedImage}"
      }
     */

    /** Name of the output file. If it already exist, it will be overwritten. */
    @Mandatory @EnsureFile
    private final Template<String> output = new Template<>(){};

    /** Base64 encoded string content of the file */
    @Mandatory
    private final Template<String> base64Content = new Template<>(){};

    /** Instance of the apache Base64 utility */
    private final Base64 base64 = new Base64();

    @Override
    public void accept(@NonNull ReservedMap<String, Object> map) throws NodeException {
        start(map);
        String content = base64Content.eval(map);
        String output  = this.output.eval(map);
        try {
            // The stream opens without the append flag, so an existing file is truncated before
            // decoding starts. It stays empty if anything after this point fails.
            try(FileOutputStream fos = new FileOutputStream(output)) {
                // The Apache decoder is lenient by default and skips characters outside the base64
                // alphabet rather than rejecting them.
                byte[] bytes = base64.decode(content);
                fos.write(bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
            log(NodeLogLevel.ERROR, "IO read error: {}", e.getMessage());
            throw new NodeException(e.getMessage(), "IO read error, check system");
        }
        finish(map);forward(map);
    }
}

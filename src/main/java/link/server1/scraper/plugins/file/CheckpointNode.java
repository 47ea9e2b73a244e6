package link.server1.scraper.plugins.file;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.annotations.Optional;
import link.server1.scraper.core.ControlFlow;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;

import lombok.NonNull;

/**
 * Checks whether a checkpoint is present in the state file. If it is not present, it is optionally added and the
 * input is forwarded. If it already exists, the execution continues at 'checkGoto' if set, otherwise it stops in
 * this node.
 */
@NodePlugin("0.2.0")
public final class CheckpointNode extends AbstractNode {
    // 6. Checkpoint
    //   { "id": 6, "name": "Add input checkpoint", "plugin": "CheckpointNode", "arguments": {
    //     "checkGoto": "StopCheckpoint",
    //     "check": "{path}",
    //     "path": "InputsChecked.csv"
    //    }, {
    //    "id": 7, "name": "Add input checkpoint", "plugin": "CheckpointNode", "arguments": {
    //      "set" : "true",
    //      "check": "{path}",
    //      "path": "InputsChecked.csv"
    //    }

    /** Line prefix looked up in the checkpoint file */
    @Mandatory
    private Template<String> check = new Template<>(){};

    /** Filepath for the temporary states */
    @Mandatory
    private Template<String> path = new Template<>(){};

    /** Name of the step to go to if the checkpoint is found */
    @Optional
    private String checkGoto;

    /** If true, the value 'check' is written to the checkpoint file if it does not exist already */
    @Optional
    private Boolean set;

    /**
     * The lookup happens before any append, so with set=true the first map carrying a value is
     * forwarded and later maps with the same value take the 'found' branch.
     */
    @Override
    public void accept(@NonNull ReservedMap<String, Object> map) throws NodeException {
        start(map);
        String check = this.check.eval(map);
        String path  = this.path.eval(map);
        final boolean contains;
        try {
            getJobPojo().getFileService().ensureFile(path);
            contains = getJobPojo().getFileService().containsLineStartsWith(path, check);
        } catch (IOException e) {
            log(NodeLogLevel.ERROR, "IO Error! {}", e);
            throw new NodeException("IO read error", "Check file system");
        }
        // The match is on a prefix. A check of "42" is also found when the file holds only "421",
        // so include a terminator in 'check' when values can share a prefix.
        if(!contains) {
            // set is a Boolean and may be null; null counts as false, so the node only reads the
            // file.
            if(set != null && set) {
                getJobPojo().getFileService().appendToFile(path, check);
            }
            finish(map);forward(map);
        }else {
            // When the checkpoint is found and checkGoto is unset, neither finish nor forward
            // runs, and the map ends here.
            if (checkGoto != null) {
                finish(map); goTo(map, checkGoto);
            }
        }
    }

    /**
     * The default first flow is relabelled as the 'no checkpoint' branch and any further default
     * flows are dropped. The 'checkpoint found' flow is added only when checkGoto is set.
     */
    @Override
    public List<ControlFlow.Flow> getOutput() {
        List<ControlFlow.Flow> arr = new ArrayList<>(super.getOutput());
        if(!arr.isEmpty()) {
            arr = new ArrayList<>(Collections.singletonList(
                    new ControlFlow.Flow(arr.get(0).getTarget(), "no checkpoint", arr.get(0).getTargetLabel())
            ));
        }
        if(this.checkGoto != null) arr.add(new ControlFlow.Flow(nameOf(checkGoto), "checkpoint found", checkGoto));
        return arr;
    }

    @Override
    public String getName() {
        return super.getName() + "\n" + this.path;
    }
}

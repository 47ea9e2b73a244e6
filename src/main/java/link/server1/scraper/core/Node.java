package link.server1.scraper.core;

import java.util.List;

import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.exceptions.ValidationException;

/** One stage of a job's process. */
public interface Node {

    /** Fills the node's arguments from its definition in the job's process. */
    void init(JobPojo job, ReservedMap<String, Object> args) throws ValidationException;

    /** Processes one map of values and passes it on. */
    void accept(ReservedMap<String, Object> map) throws NodeException;

    String getName();

    /** The flows leaving this node, for the control flow graph. */
    List<ControlFlow.Flow> getOutput();

    /**
     * Position in the job's process; JobFactory sets it before init, which reads the node's
     * definition by it.
     */
    int getStageIndex();

    void setStageIndex(int stageIndex);
}

/*
 * Turns every line of a watched file into its own pipeline task. accept snapshots the incoming
 * map, then on the "fileio" executor triggers a first read and blocks in FileUtil.watchFile, which
 * reports changes through accept(String). That callback sets refresh and wakes the background loop
 * that init started. The loop then reads only the lines after lastLine and submits one "pipeline"
 * task per line. Each task puts the line into a copy of the snapshot and forwards it. lastLine and
 * linesRead carry over between rounds, and reads are serialized on linesRead.
 */
package link.server1.scraper.plugins.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import link.server1.scraper.annotations.Argument;
import link.server1.scraper.annotations.EnsureFile;
import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.core.ControlFlow;
import link.server1.scraper.core.JobPojo;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.exceptions.ValidationException;
import link.server1.scraper.util.FileUtil;
import link.server1.scraper.util.NodeUtil;

import lombok.NonNull;

/**
 * Opens a file and processes the lines found in that.
 *
 * Name:     {file}</br>
 * next:     One stream per line</br>
 */
@NodePlugin("0.1.0")
public final class CsvInputNode extends AbstractNode implements FileUtil.OnFileChange {

    // 1. Read CSV
    //  { "id": 1, "name": "Input CSV file", "plugin": "CsvInputNode", "arguments": {
    //   "input": "links.csv",
    //     "put": "input",
    //       "threads": 10
    //   }

    /** The CSV input file */
    @Mandatory @Argument @EnsureFile
    private String input;

    /** Variable the line is put into */
    @Mandatory
    private String put;

    /** Counter for the last read line, file position for this time being. */
    private final AtomicInteger lastLine = new AtomicInteger(0);

    /** Monitoring of read lines, for visibility. */
    private final Set<Integer> linesRead = ConcurrentHashMap.newKeySet();

    /** Set when the file changed and has to be read again */
    private volatile boolean refresh = false;

    /** Pending tasks by this module. */
    private final ConcurrentLinkedQueue<Future<?>> queue = new ConcurrentLinkedQueue<>();

    /** Instance of the input map, for copying */
    private ReservedMap<String, Object> inputMap;

    /** Runnable that reads the file */
    private final Runnable fileProcessThread = () -> {
        // Only a failed processFile sets this, which ends the loop for good. Otherwise the loop
        // runs forever.
        boolean error = false;
        while(!error) {
            try {
                synchronized (this.fileProcessThread) {
                    // The 5 s timeout matters: if notify fires before the wait starts, refresh is
                    // already true and the next wake-up still triggers a read.
                    this.fileProcessThread.wait(5000);
                }
                if(refresh) {
                    // Throwing here routes a refresh into the same catch as a real interrupt, so
                    // both cause a reread.
                    throw new InterruptedException();
                }
            } catch (InterruptedException e) {
                // Cleared before reading, so a change that arrives during processFile sets it
                // again and causes another round.
                refresh = false;
                synchronized (linesRead) {
                    try {
                        processFile(input);
                    } catch (IOException | InterruptedException e1) {
                        log(NodeLogLevel.ERROR, "Shutting CsvInputNode down. [{}] {}", e1.getClass(), e1.getMessage());
                        error = true;
                    }
                }
            }
        }
    };

    @Override
    public void init(JobPojo job, ReservedMap<String, Object> expectedFields) throws ValidationException {
        super.init(job, expectedFields);
        // Starts the read loop once per init on the "fileio" service. It then waits for
        // accept(String) to signal.
        getJobPojo().getExecutors().getService("fileio").submit(fileProcessThread);
    }

    /** Read a file and starts a new task in the pipeline for each line */
    private void processFile(String input) throws IOException, InterruptedException {
        log(NodeLogLevel.DEBUG, "At line {}, lines read: {}", lastLine.get(), linesRead);
        // A one-element array lets the forEach lambda increment a counter that must stay
        // effectively final.
        int[] current = {0};
        log(NodeLogLevel.TRACE, "Starting try stream block");
        try(Stream<String> lines = Files.lines(Paths.get(input))) {
            lines.skip(lastLine.get()).forEach(line -> {
                current[0]++;
                linesRead.add(lastLine.get() + current[0]);
                log(NodeLogLevel.TRACE, "Line {}", current[0]);

                Future<Void> request = getService("pipeline").submit(() -> {
                    try {
                        // Each line gets its own copy of the snapshot, so concurrent tasks never
                        // share one map.
                        ReservedMap<String, Object> copy = ReservedMap.copy(inputMap);
                        start(copy);
                        copy.put(put, line, this);
                        finish(copy); forward(copy);
                        log(NodeLogLevel.INFO, "[\u2714] {}", line);
                    } catch (Exception ex) {
                        log(NodeLogLevel.ERROR, "[{}] Failed: {}", line, ex.getMessage());
                        // Rethrowing marks the queued Future as failed, so the progress check
                        // after the read can see it.
                        throw ex;
                    }
                    return null;
                });
                queue.add(request);
            });
            lastLine.set(lastLine.get() + current[0]);
            if(current[0] > 0) {
                log(NodeLogLevel.INFO, "Processed {} new lines", current[0]);
            }
            log(NodeLogLevel.DEBUG, "At line {}, lines read: {}", lastLine.get(), linesRead);
        }
        log(NodeLogLevel.TRACE, "Finished try stream block");
        try {
            NodeUtil.checkProgress(queue, true);
        } catch (NodeException e) {
            log(NodeLogLevel.ERROR, "Execution failed. Stopping CsvInputNode.");
            // A failed execution becomes InterruptedException, which the loop treats as fatal.
            throw new InterruptedException();
        }
        log(NodeLogLevel.TRACE, "Finished");
    }

    @Override
    public void accept(@NonNull ReservedMap<String, Object> map) throws NodeException {
        start(map);
        log(NodeLogLevel.INFO, "CsvInputNode started!");
        // Keeps a copy rather than the live map, because line tasks copy it later and
        // asynchronously.
        inputMap = ReservedMap.copy(map);
        Callable<Void> watch = () -> {
            // The first call triggers reading of the lines already in the file before any change
            // is watched.
            accept(input);
            FileUtil.watchFile(input, this);
            log(NodeLogLevel.ERROR, "File system watch failure");
            return null;
        };
        Future<?> watchFuture = getJobPojo().getExecutors().getService("fileio").submit(watch);
        try {
            // Blocks until the watch task ends, so finish and forward below run only after
            // watching stops.
            watchFuture.get();
        } catch (ExecutionException e) {
            log(NodeLogLevel.ERROR, "File watch error! Initiating system exit");
            log(NodeLogLevel.ERROR, "[{}] {}", e.getCause().getClass(), e.getCause().getMessage());
            // Exit status 1 means the watch task failed. Exit status 22 below means this thread
            // was interrupted.
            System.exit(1);
        } catch (InterruptedException e) {
            log(NodeLogLevel.ERROR, "Csv Input node was interrupted! Initiating system exit");
            System.exit(22);
        }
        finish(map);forward(map);
    }

    @Override
    public void accept(String filePath) {
        // refresh is set before notify, so the woken loop sees it. The field is volatile across
        // threads.
        refresh = true;
        synchronized (fileProcessThread) {
            fileProcessThread.notify();
        }
    }

    @Override
    public List<ControlFlow.Flow> getOutput() {
        List<ControlFlow.Flow> arr = new ArrayList<>(super.getOutput());
        if (arr.isEmpty()) return arr;
        // With threads at 10, the label reads "10 lines ║". With threads unset or zero, the
        // single-line label is used.
        String parallel = (threads!=null&&threads>0) ? threads + " lines \u2551" : "line \u231b";
        arr = Collections.singletonList(new ControlFlow.Flow(arr.get(0).getTarget(), parallel, arr.get(0).getTargetLabel()));
        // Flagged as multiple because one input produces a flow per line.
        arr.get(0).setMultiple(true);
        return arr;
    }

    @Override
    public String getName() {
        return super.getName() + "\n" + this.input;
    }
}

/*
 * Builds scrape jobs from command-line arguments, converts each into a JobPojo through JobFactory,
 * and starts each one asynchronously. Arguments read from YAML files are added to the command
 * line. Job definitions come either from exactly one .yml file or from a single .scrape file with
 * .ndep, .args and fragment locations taken from arguments, the working folder or the scrape path.
 * Before starting, run can write a node dependency file, Graphviz control flow graphs or packaged
 * job files. main wires the instance through a PicoContainer, calls setPico, then run. Each run
 * clears jobs and compFutures first.
 */
package link.server1.scraper;

import com.google.common.io.Resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import link.server1.scraper.core.AbstractMetadata;
import link.server1.scraper.core.JobDefinition;
import link.server1.scraper.core.JobFactory;
import link.server1.scraper.core.JobPojo;
import link.server1.scraper.core.PluginBean;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.debug.GraphVisualizer;
import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.exceptions.ValidationException;
import link.server1.scraper.services.ExecutorsService;
import link.server1.scraper.services.impl.ExecutorsServiceImpl;
import link.server1.scraper.services.impl.FileServiceImpl;
import link.server1.scraper.services.impl.HttpServiceImpl;
import link.server1.scraper.services.impl.ProxyReservationImpl;
import link.server1.scraper.util.FileUtil;
import link.server1.scraper.util.StringUtil;
import link.server1.scraper.util.YmlParse;

import lombok.Getter;
import lombok.NonNull;

import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.behaviors.Caching;
import org.picocontainer.parameters.ConstantParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataScraper {
  static {
    // disable commons-logging output
    System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
  }

  private static final Logger log = LoggerFactory.getLogger(MetadataScraper.class);

  /**
   * Used to convert definitions, list plugins and write packaged jobs; injected by the container.
   */
  @Getter @NonNull private final JobFactory jobFactory;
  @NonNull private final ExecutorsService executorsService;
  /**
   * Set after construction by setPico, because the constructor receives only the factory and
   * executors.
   */
  public DefaultPicoContainer pico;

  /**
   * Insertion order matches the definition order, so graph writing, packaging and job start all
   * walk jobs in that order.
   */
  @Getter @NonNull private final Map<JobDefinition, JobPojo> jobs = new LinkedHashMap<>();
  /**
   * Filled by startScrapeJobs with one future per job; cleared by resetState.
   */
  @Getter @NonNull private final List<CompletableFuture<Void>> compFutures = new ArrayList<>();

  public static void main(String[] args) throws Exception {
    printBanner();
    // Caching gives one shared instance per component, so the scraper and its services share the
    // same factory and executors.
    DefaultPicoContainer pico = getDIContainer(Collections.emptyList());
    MetadataScraper main = pico.getComponent(MetadataScraper.class);
    main.setPico(pico);
    main.run(args);
  }

  /** Resets all Futures / Created JobPOJOs from previous runs. */
  private void resetState() {
    this.jobs.clear();
    this.compFutures.clear();
  }

  public void run(String... args) throws IOException, ValidationException {
    // Without clearing, a second run on the same instance would start the previous jobs again and
    // wait on their old futures.
    resetState();
    // package arguments; args, .args, ymls
    args = parseFileArguments(args);
    List<JobDefinition> jobDefinitions = parseJobs(args);

    // convert ScrapeJobs into Jobs per JobDefinition
    for (JobDefinition jobDefinition : jobDefinitions) {
      jobs.put(jobDefinition, jobFactory.convertScrapeJob(jobDefinition));
    }

    // Unlike cf and package, ndep has no implied location, so a definition without a node
    // dependency path stops the run with a ValidationException.
    String createNodeDependencies = StringUtil.getArgument(args, "ndep");
    if (createNodeDependencies != null) {
      for (JobDefinition job : jobDefinitions) {
        String path = job.getNodeDependencyFile();
        if (path == null) {
          throw new ValidationException(
              "Can not create node dependency file; target path not given: " + job.getScrapeFile());
        }
        log.info("Creating node dependencies file at {}", path);
        // The written content comes from the factory's plugins and not from the job, so every
        // definition gets the same list.
        generateNodeDependencies(path);
      }
    }

    /* Analyze jobs; create GraphViz Control Flow graph */
    String createCF = StringUtil.getArgument(args, "cf");
    if (createCF != null) {
      for (JobDefinition def : this.jobs.keySet()) {
        JobPojo job = this.jobs.get(def);
        String path = def.getControlFlowGraphFile();
        if (path == null) {
          log.info("Using implied control flow graph location");
          // With no explicit target, the .dot path is derived from the scrape file path.
          path = FileUtil.replaceFileExtension(def.getScrapeFile(), "dot");
        }

        log.info("Creating graph for {}", def.getScrapeFile());
        GraphVisualizer.visualize(job, path);
      }
    }

    String createMinimized = StringUtil.getArgument(args, "package");
    if (createMinimized != null) {
      for (JobDefinition def : this.jobs.keySet()) {
        JobPojo job = this.jobs.get(def);
        String path = def.getPackagedFile();
        if (path == null) {
          log.info("Using implied packaged file location");
          // With no explicit target, the packaged path is derived from the scrape file path using
          // the min.scrape extension.
          path = FileUtil.replaceFileExtension(def.getScrapeFile(), "min.scrape");
        }
        jobFactory.writePojo(path, job);
      }
    }

    log.info("Starting scrape jobs");
    startScrapeJobs();

    // The combined future is not joined, so run returns right after dispatch; the log line appears
    // only if every job future completes normally.
    CompletableFuture.allOf(compFutures.toArray(new CompletableFuture[] {}))
        .thenAccept(
            aVoid ->
                log.info(
                    "All jobs finished and/or dispatched. Waiting for other threads to finish"));
  }

  /**
   * Writes one name:version line per non-deprecated plugin and overwrites any existing file; a
   * missing parent folder raises FileNotFoundException.
   */
  private void generateNodeDependencies(String path) throws FileNotFoundException {
    File f = new File(path);

    try (PrintWriter pw = new PrintWriter(new FileOutputStream(f))) {
      for (AbstractMetadata plugin : jobFactory.getPlugins()) {
        if (plugin.isDeprecated()) continue;
        pw.println(plugin.getMetadata().getName() + ":" + plugin.getMetadata().getVersion());
      }
    }
  }

  private String[] parseFileArguments(String[] args) {
    List<String> combinedArgs = YmlParse.parseYmlFiles(args);

    // add existing arguments
    combinedArgs.addAll(Arrays.asList(args));

    return combinedArgs.toArray(new String[0]);
  }

  private void startScrapeJobs() {
    log.info("--------------------------------------------------------");
    log.info("--- Starting Main Threads");
    log.info("--------------------------------------------------------");

    // Each job runs on the pipeline executor, with its own ReservedMap whose second map is a fresh
    // ConcurrentHashMap copy of the job's initial arguments, so jobs do not share that map.
    this.jobs.forEach(
        (definition, job) -> {
          CompletableFuture<Void> future =
              CompletableFuture.supplyAsync(
                  () -> {
                    try {
                      // start pipeline on dummy node as first argument
                      ReservedMap<String, Object> initial =
                          new ReservedMap<>(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(job.initialArguments));
                      // Node "0" is the entry node of every job pipeline.
                      job.getProcessNode("0").accept(initial);
                    } catch (NodeException e) {
                      // A NodeException is printed and swallowed, so the future still completes
                      // normally; other runtime exceptions complete it exceptionally.
                      e.printStackTrace();
                    }
                    return null;
                  },
                  executorsService.getService("pipeline"));
          future.thenAccept(aVoid -> log.info("'{}' finished.", job.getName()));
          compFutures.add(future);
        });
  }

  /**
   * This method decides between parsing .scrape files directly (.scrape file is argument, arguments
   * are in the same directory) or by referencing a scrape.yml file.
   *
   * @param args command line arguments
   * @return list of parsed jobs
   */
  private List<JobDefinition> parseJobs(String[] args) throws IOException, ValidationException {
    List<JobDefinition> jobs = new LinkedList<>();

    //    Scrape.yml parsing; extracts multiple jobs inside the project directory
    List<String> ymls = StringUtil.getAllArguments(args, ".yml");
    // find existing .yml file in the current directory
    ymls.addAll(FileUtil.listWorkingFolder(".yml"));
    if (ymls.size() > 1) {
      log.warn("Found more than 1 .yml file! {}", ymls);
      log.error("Processing more than 1 yml file not implemented");
      // Ends the process instead of throwing, so callers of run never regain control in this case.
      System.exit(1);
    }
    if (ymls.size() == 1) {
      // A YAML file replaces the list with its own definitions; otherwise a single definition is
      // built from the arguments.
      jobs = parseYmlJobs(ymls.get(0));
    } else {
      /*
      No .yml exists:
       scrape <*.scrape>
    */
      jobs.add(parseArgsJob(args));
    }

    log.info("Parsed {} scrape job definitions", jobs.size());
    return jobs;
  }
  // parse yml scrape job file
  private List<JobDefinition> parseYmlJobs(String file) throws IOException {
    return YmlParse.parseYmlFile(file);
  }
  // read all scrape job definitions from arguments
  private JobDefinition parseArgsJob(String[] args) throws IOException, ValidationException {
    // single .scrape job file
    List<String> argsPaths = new LinkedList<>();
    List<String> fragmentFolders = new LinkedList<>();

    List<String> paths;
    String scrapePath;
    String ndepPath;

    paths = StringUtil.getAllArguments(args, ".scrape");
    // Exactly one .scrape argument wins; two or more are rejected before the working folder is
    // looked at.
    if (paths.size() == 1) {
      // given via .scrape argument
      scrapePath = paths.get(0);
    } else if (paths.size() > 1) {
      log.error("Expected exactly one .scrape file! Specified: {}", paths);
      throw new ValidationException("More than one .scrape file specified as arguments: " + paths);
    } else {
      // find through implied file
      // With no .scrape argument, exactly one .scrape file must exist in the working directory;
      // zero or several are rejected.
      List<String> impliedPaths = FileUtil.listWorkingFolder(".scrape");
      // Without a .scrape argument, exactly one .scrape file must exist in the working folder.
      if (impliedPaths.size() != 1) {
        log.error(
            "None or too many scrape files in current working folder found. Specify the scrape file directly. ");
        throw new ValidationException(
            "None or too many scrape files in current working folder found. Specify the scrape file directly.");
      }
      scrapePath = impliedPaths.get(0);
    }

    // node deps
    List<String> ndepPaths = StringUtil.getAllArguments(args, ".ndep");
    // check for implied .ndep files in the working directory
    ndepPaths.addAll(FileUtil.listWorkingFolder(".ndep"));

    // Arguments and working-folder files are counted together; for example, one .ndep argument
    // plus one .ndep in the folder gives two and fails.
    if (ndepPaths.size() > 1) {
      log.error("Expected exactly one or no .ndep files! Found: {}", ndepPaths);
      throw new ValidationException("More than 1 .ndep files found");
    } else if (ndepPaths.size() == 1) {
      // given as argument or found in the working directory
      ndepPath = ndepPaths.get(0);
    } else {
      // apply implied .ndep file from scrape file path
      log.info("Using implied node dependency location");
      // With no .ndep found, its path is derived from the scrape path, whether or not that file
      // exists.
      ndepPath = FileUtil.replaceFileExtension(scrapePath, "ndep");
    }

    // argument file paths
    List<String> argsFilePaths = StringUtil.getAllArguments(args, ".args");
    // find existing .args files in the current working directory
    for (String path : FileUtil.listWorkingFolder(".args")) {
      // Only regular files from the working folder are kept; .args paths given as arguments are
      // added without that check.
      if (new File(path).isFile()) argsFilePaths.add(path);
    }
    argsPaths.addAll(argsFilePaths);

    // component fragment folders
    List<String> fragmentPaths = StringUtil.getAllArguments(args, "fragments:");
    // add the current working directory
    fragmentPaths.add(System.getProperty("user.dir"));
    fragmentFolders.addAll(fragmentPaths);

    // An empty relative path has no parent, so this resolves to the user.dir property.
    String base =
        Paths.get("").getParent() == null
            ? System.getProperty("user.dir")
            : Paths.get("").getParent().toString();

    return JobDefinition.builder()
        .basePath(base)
        .scrapeFile(scrapePath)
        .nodeDependencyFile(ndepPath)
        .argumentFiles(argsPaths)
        .fragmentFolders(fragmentFolders)
        .build();
  }

  public static DefaultPicoContainer getDIContainer(List<AbstractMetadata> additionalPlugins) {
    // Caching makes the container hand out one cached instance per component; constructor
    // dependencies are resolved by type.
    DefaultPicoContainer pico = new DefaultPicoContainer(new Caching());
    // PluginBean receives the given plugin list as a constant constructor argument; main passes an
    // empty list.
    pico.addComponent(PluginBean.class, PluginBean.class, new ConstantParameter(additionalPlugins));
    pico.addComponent(ExecutorsServiceImpl.class);
    pico.addComponent(HttpServiceImpl.class);
    pico.addComponent(FileServiceImpl.class);
    pico.addComponent(ProxyReservationImpl.class);
    pico.addComponent(JobFactory.class);
    pico.addComponent(MetadataScraper.class);

    return pico;
  }

  private static void printBanner() {
    try {
      // The banner is read from the classpath with the platform default charset.
      System.out.println(Resources.toString(Resources.getResource("banner.txt"), Charset.defaultCharset()));
    } catch (Exception e) {
      // Any failure, including a missing banner resource, is only logged, so startup continues.
      log.warn("Could not print banner: {}", e);
    }
  }

  public MetadataScraper(@NonNull JobFactory jobFactory, @NonNull ExecutorsService executorsService) {
    // Explicit checks name the missing dependency in the exception message.
    if (jobFactory == null) {
      throw new NullPointerException("jobFactory");
    } else if (executorsService == null) {
      throw new NullPointerException("executorsService");
    }
    this.jobFactory = jobFactory;
    this.executorsService = executorsService;
  }

  public void setPico(DefaultPicoContainer pico) {
    this.pico = pico;
  }
}

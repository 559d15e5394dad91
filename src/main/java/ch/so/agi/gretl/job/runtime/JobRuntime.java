/*
 * Checks, plans or runs a Groovy job from command-line options. executeScript resolves the locale,
 * reads the config and parameter properties, and binds them with every registered operation. It
 * then runs the script class obtained by load and collects its tasks. visit orders the requested
 * tasks so that each one follows its dependencies. CHECK and plan write lines to the output, while
 * run executes the tasks on one worker thread under an optional timeout and can write a JSON
 * report. locale, logging, jobFiles and jobName are set inside executeScript and load, and the
 * later steps read them, so load must come before run and event.
 */
package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.i18n.*;
import ch.so.agi.gretl.runtime.api.*;
import ch.so.agi.gretl.runtime.groovy.*;
import ch.so.agi.gretl.runtime.groovy.JobScript.Task;
import ch.so.agi.gretl.runtime.logging.*;
import ch.so.agi.gretl.runtime.runner.*;
import groovy.lang.*;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.runtime.InvokerHelper;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.Clock;
import java.util.*;
import java.util.concurrent.*;

/** Loads a job, orders its tasks and checks, plans or runs them. */
@SuppressWarnings("unchecked")
public final class JobRuntime {

    private final PrintStream out;
    private final PrintStream err;
    private final Map<String, String> environment;
    private final ClassLoader classLoader;
    private final Clock clock;
    /**
     * Shared by every JSON event of this instance; each event_id is this value plus the sequence
     * number.
     */
    private final String runId = UUID.randomUUID().toString();
    private Locale locale;
    private LoggingConfig logging;
    /**
     * Counts JSON events only, because text events return before it is incremented.
     */
    private int sequence;
    /**
     * Class loader that produced the job class; each OperationContext receives it, so operations
     * look up resources through the job's own loader.
     */
    private ClassLoader jobFiles;
    private String jobName;

    public JobRuntime(PrintStream out, PrintStream err, Map<String, String> environment,
            Path startCwd, ClassLoader classLoader, Clock clock) {
        this.out = out;
        this.err = err;
        this.environment = environment;
        this.classLoader = classLoader;
        this.clock = clock;
    }

    public int executeScript(JobOptions options) {
        String language = environment.get("GRETL_LANGUAGE");
        // The locale is resolved first without the config file, so a failure while reading that
        // file is reported in the option or environment language; it is then resolved again with
        // the config's "language" property.
        locale = LocaleSelection.resolve(options.language(), language, null, Locale.getDefault());
        Properties config = properties(options.config());
        locale = LocaleSelection.resolve(options.language(), language, config.getProperty("language"),
                Locale.getDefault());
        logging = new LoggingConfig(options.logFormat(), options.logLevel());
        // get throws instead of returning null, so a script that reads an undefined parameter
        // fails with PARAMETER_MISSING and the parameter name. For example, params.dbUrl fails
        // when dbUrl is not set.
        Map<String, String> parameters = new HashMap<>() {
            @Override
            public String get(Object key) {
                if (containsKey(key)) return super.get(key);
                throw new ParameterException("PARAMETER_MISSING", String.valueOf(key),
                        Messages.format(locale, "job.error.parameter", key));
            }
        };
        properties(options.parameterFile()).forEach((k, v) -> parameters.put((String) k, (String) v));
        // Explicit parameters are put after the parameter file, so they win on duplicate keys.
        parameters.putAll(options.parameters());
        Binding binding = new Binding();
        binding.setVariable("params", parameters);
        binding.setVariable("config", config);
        for (OperationType<?, ?> operation : OperationRegistry.load(classLoader, locale).all()) {
            // A symbol such as "a.b" splits at its first dot: the binding variable "a" holds a map
            // with "b" mapped to the operation, and symbols with the same prefix share that map.
            String[] symbol = operation.symbol().split("\\.", 2);
            ((Map<String, Object>) binding.getVariables().computeIfAbsent(symbol[0], name -> new HashMap<>()))
                    .put(symbol[1], operation);
        }
        // Running the script body calls JobScript.task once for each definition.
        Map<String, Task> tasks = ((JobScript) InvokerHelper.createScript(load(options.job()), binding))
                .collectTasks(locale);
        // Insertion order is the execution order, and the set drops a task that several targets
        // reach.
        Set<Task> ordered = new LinkedHashSet<>();
        // With no targets every task is visited in definition order; otherwise only the named
        // targets and their dependencies are.
        for (String id : options.targets().isEmpty() ? tasks.keySet() : options.targets()) {
            visit(id, tasks, new HashSet<>(), ordered);
        }
        try {
            if (options.command() == JobOptions.Command.RUN) return run(new ArrayList<>(ordered), options);
            List<String> lines = options.command() == JobOptions.Command.CHECK
                    ? List.of(Messages.format(locale, "job.valid", jobName, tasks.size()))
                    : plan(ordered, options.graphFormat());
            if (options.output() == null) {
                lines.forEach(out::println);
            } else {
                Files.write(options.output(), lines);
            }
            return 0;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Loads the script class from a .groovy file, a .jar, or the class path. */
    private Class<?> load(Path job) {
        try {
            // A .groovy file is compiled with JobScript as its base class, and its directory is
            // put on the class path so the script can use classes placed next to it.
            if (job != null && job.toString().endsWith(".groovy")) {
                GroovyClassLoader loader = new GroovyClassLoader(classLoader, JobScript.compiler());
                loader.addClasspath(job.getParent().toString());
                jobFiles = loader;
                jobName = job.getFileName().toString();
                return loader.parseClass(job.toFile());
            }
            // Otherwise a jar, or the runtime class path when no job is given, must supply
            // META-INF/gretl/job.properties with "name" and "entryClass".
            jobFiles = job == null ? classLoader : new URLClassLoader(new URL[] {job.toUri().toURL()},
                    classLoader);
            Properties descriptor = new Properties();
            try (var in = jobFiles.getResourceAsStream("META-INF/gretl/job.properties")) {
                descriptor.load(in);
            }
            jobName = descriptor.getProperty("name");
            return jobFiles.loadClass(descriptor.getProperty("entryClass"));
        } catch (MultipleCompilationErrorsException exception) {
            var error = exception.getErrorCollector().getSyntaxError(0);
            throw new GroovyDslException("COMPILE_ERROR", Messages.format(locale, "error.compile",
                    error == null ? exception.getMessage() : error.getOriginalMessage()), null, null,
                    new GroovyDslException.Source(jobName, error == null ? 0 : error.getLine()));
        } catch (IOException | ReflectiveOperationException | RuntimeException exception) {
            // Every other load failure becomes a StartException with code 2.
            throw new StartException(2, Messages.format(locale, "error.file", job), exception);
        }
    }

    /** Adds the task after its dependencies; visiting holds the path to it. */
    private void visit(String id, Map<String, Task> tasks, Set<String> visiting, Set<Task> ordered) {
        Task task = tasks.get(id);
        if (task == null) {
            throw new DefinitionException("UNKNOWN_TASK", Messages.format(locale, "job.error.unknownTask", id));
        }
        // A task that is already ordered returns at once, so shared dependencies are added only
        // once.
        if (ordered.contains(task)) return;
        // visiting holds the ids on the current path. For example, if a depends on b and b depends
        // on a, then visit(a) enters b, meets a again, and fails with TASK_CYCLE for a.
        if (!visiting.add(id)) {
            throw new DefinitionException("TASK_CYCLE", Messages.format(locale, "job.error.cycle", id));
        }
        for (String dependency : task.dependsOn()) visit(dependency, tasks, visiting, ordered);
        // The id leaves the path once its dependencies are done, so two tasks sharing a dependency
        // are not taken for a cycle.
        visiting.remove(id);
        ordered.add(task);
    }

    private List<String> plan(Set<Task> ordered, PlanGraphFormat format) {
        boolean dot = format == PlanGraphFormat.DOT;
        List<String> lines = new ArrayList<>(dot ? List.of("digraph job {") : List.of());
        for (Task task : ordered) {
            if (dot) {
                lines.add("  \"" + task.id() + "\";");
                // DOT output declares each task and draws an edge from each dependency to the
                // task.
                task.dependsOn().forEach(d -> lines.add("  \"" + d + "\" -> \"" + task.id() + "\";"));
            } else {
                // The text format has no header line, so lines.size() + 1 numbers the tasks from
                // 1, giving lines such as "2. load (x.y) <- fetch".
                lines.add(lines.size() + 1 + ". " + task.id() + " (" + task.operation().symbol() + ")"
                        + (task.dependsOn().isEmpty() ? "" : " <- " + String.join(", ", task.dependsOn())));
            }
        }
        if (dot) lines.add("}");
        return lines;
    }

    private int run(List<Task> ordered, JobOptions options) throws IOException {
        // Each run gets a new directory with the prefix "gretl-", inside workDir (created if
        // missing) or else the system temp directory.
        Path workDir = Files.createTempDirectory(options.workDir() == null
                ? Path.of(System.getProperty("java.io.tmpdir"))
                : Files.createDirectories(options.workDir()), "gretl-");
        event(LogLevel.INFO, "job.started", null, jobName);
        event(LogLevel.DEBUG, "job.workDir", null, workDir);
        List<Map<String, Object>> report = new ArrayList<>();
        // Entries are pre-filled as SKIPPED in task order, so tasks never reached keep that
        // status; the maps are concurrent because the worker may still write to them while this
        // thread serializes the report after a timeout.
        ordered.forEach(task -> report.add(new ConcurrentHashMap<>(Map.of("id", task.id(), "status", "SKIPPED"))));
        var worker = Executors.newSingleThreadExecutor();
        // Running on a separate thread is what allows Future.get to enforce the timeout.
        var tasks = worker.submit(() -> runTasks(ordered, report, workDir));
        String status;
        try {
            status = (options.timeout() == null ? tasks.get()
                    : tasks.get(options.timeout().toNanos(), TimeUnit.NANOSECONDS)) ? "SUCCEEDED" : "FAILED";
        } catch (Exception exception) {
            // Any exception other than a timeout, such as an interruption, counts as FAILED.
            status = exception instanceof TimeoutException ? "TIMED_OUT" : "FAILED";
        } finally {
            // Interrupts the worker, which stops runTasks before its next task; a task that is
            // already running continues unless it reacts to the interrupt.
            worker.shutdownNow();
        }
        boolean succeeded = status.equals("SUCCEEDED");
        // The event name follows the status, for example "job.timed_out".
        event(succeeded ? LogLevel.INFO : LogLevel.ERROR, "job." + status.toLowerCase(Locale.ROOT), null,
                jobName, options.timeout());
        if (options.report() != null) {
            Files.writeString(options.report(), Json.write(Map.of("job", jobName, "status", status, "tasks",
                    report)));
        }
        // The directory is kept only for a KeepWork value other than NEVER, or for ON_FAILURE when
        // the run failed.
        if (options.keepWork() == KeepWork.NEVER || options.keepWork() == KeepWork.ON_FAILURE && succeeded) {
            try (var files = Files.walk(workDir)) {
                // Reverse order deletes entries inside a directory before the directory itself.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        }
        return succeeded ? 0 : 1;
    }

    private boolean runTasks(List<Task> ordered, List<Map<String, Object>> report, Path workDir) {
        // Interrupted after a timeout: no further task starts.
        for (int i = 0; i < ordered.size() && !Thread.interrupted(); i++) {
            Task task = ordered.get(i);
            Map<String, Object> entry = report.get(i);
            event(LogLevel.INFO, "task.started", task.id());
            try {
                // The operation's result is stored in the report and later logged through
                // String.valueOf.
                entry.put("result", ((OperationType<Object, ?>) task.operation()).execute(task.input(),
                        new OperationContext(task.id(), workDir, jobFiles)));
                entry.put("status", "SUCCEEDED");
                event(LogLevel.INFO, "task.finished", task.id(), String.valueOf(entry.get("result")));
            } catch (Exception exception) {
                entry.put("status", "FAILED");
                event(LogLevel.ERROR, "task.failed", task.id(), exception.getMessage());
                // The first failure ends the loop, so the remaining tasks stay SKIPPED.
                return false;
            }
        }
        return true;
    }

    /**
     * Synchronized because both the calling thread and the worker emit events, which keeps
     * sequence numbers and output lines consistent.
     */
    private synchronized void event(LogLevel level, String name, String taskId, Object... args) {
        // Events below the configured level are dropped before they use a sequence number.
        if (level.compareTo(logging.level()) < 0) return;
        String message = Messages.format(locale, "event." + name, args);
        if (logging.format() == LoggingConfig.Format.TEXT) {
            err.println(new TextFormatter(locale).format(clock.instant(), level, taskId, message));
            return;
        }
        sequence++;
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("schema_version", 1);
        event.put("timestamp", clock.instant().toString());
        event.put("sequence", sequence);
        event.put("event_id", runId + ":" + sequence);
        event.put("level", level.name());
        event.put("event_name", "gretl." + name);
        event.put("message", message);
        event.put("run_id", runId);
        event.put("task_id", taskId);
        err.println(Json.write(event));
    }

    private Properties properties(Path file) {
        Properties properties = new Properties();
        if (file != null) {
            try (var reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException exception) {
                throw new StartException(2, Messages.format(locale, "error.file", file), exception);
            }
        }
        return properties;
    }
}

/*
 * Runs one CLI invocation and returns its exit code. It picks a locale, parses arguments into
 * `CliOptions`, and dispatches to help, version, the operations catalog, job packaging, or a new
 * `JobRuntime` for run, check and plan. Failures of any kind are turned into a `StartException`
 * and reported once on the error stream. The report is either a single JSON event or formatted
 * text, depending on the log format. The mutable `locale` field is set twice per call: before
 * parsing so parse errors are localised, and after parsing from the parsed language. Streams,
 * environment, start directory, class loader and clock are all supplied by the caller.
 */
package ch.so.agi.gretl.cli;

import ch.so.agi.gretl.i18n.LocaleSelection;
import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.job.runtime.JobRuntime;
import ch.so.agi.gretl.job.runtime.StartException;
import ch.so.agi.gretl.packager.JobPackageBuilder;
import ch.so.agi.gretl.packager.JobPackager;
import ch.so.agi.gretl.packager.PackageException;
import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import ch.so.agi.gretl.runtime.logging.Json;
import ch.so.agi.gretl.runtime.logging.LoggingConfig;
import ch.so.agi.gretl.runtime.logging.TextFormatter;
import ch.so.agi.gretl.runtime.runner.DefinitionException;
import ch.so.agi.gretl.runtime.runner.OperationRegistry;
import ch.so.agi.gretl.runtime.runner.ParameterException;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Application service for the command line. I/O streams and runtime services
 * are injected.
 */
public final class GretlCli {

    private final PrintStream out;
    private final PrintStream err;
    private final Map<String, String> environment;
    private final Path startCwd;
    private final ClassLoader classLoader;
    private final Clock clock;
    /**
     * Generated once per instance; every JSON error event from this instance carries it, and
     * `event_id` is built from it.
     */
    private final String commandId = UUID.randomUUID().toString();
    /**
     * Overwritten by `run` before anything reads it; German only until then.
     */
    private Locale locale = Locale.GERMAN;

    public GretlCli(PrintStream out, PrintStream err,
            Map<String, String> environment, Path startCwd,
            ClassLoader classLoader) {
        // The public constructor uses the UTC system clock; the package-private one accepts a
        // clock so timestamps can be fixed.
        this(out, err, environment, startCwd, classLoader, Clock.systemUTC());
    }

    GretlCli(PrintStream out, PrintStream err,
            Map<String, String> environment, Path startCwd,
            ClassLoader classLoader, Clock clock) {
        this.out = Objects.requireNonNull(out, "out");
        this.err = Objects.requireNonNull(err, "err");
        // Copied once; `Map.copyOf` rejects null keys and values.
        this.environment = Map.copyOf(environment);
        // Made absolute and normalised so `CliOptions.resolve` always has an absolute base.
        this.startCwd = startCwd.toAbsolutePath().normalize();
        this.classLoader = Objects.requireNonNull(classLoader, "classLoader");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /** Executes one command and returns the process exit code. */
    public int run(String[] args) {
        return run(args, false);
    }

    /** As run, for the job package on the class path. */
    public int runPackaged(String[] args) {
        return run(args, true);
    }

    private int run(String[] args, boolean packaged) {
        // The first resolution uses a raw "--lang" scan, GRETL_LANGUAGE and the JVM default, so
        // parse errors already appear in the chosen language.
        locale = LocaleSelection.resolve(requestedLanguage(args),
                environment.get("GRETL_LANGUAGE"), null, Locale.getDefault());
        CliOptions options;
        try {
            options = packaged ? CliOptions.parsePackaged(args, startCwd, locale)
                    : CliOptions.parse(args, startCwd, locale);
        } catch (StartException exception) {
            // No options exist yet, so JSON output is detected by scanning the raw arguments.
            error(exception, jsonRequested(args));
            return exception.code();
        }
        // The parsed language is preferred, then the raw scan, with the locale from the first step
        // as the final fallback.
        String explicitLanguage = options.language() != null
                ? options.language() : requestedLanguage(args);
        locale = LocaleSelection.resolve(explicitLanguage,
                environment.get("GRETL_LANGUAGE"), null, locale);
        return execute(options);
    }

    /**
     * A `StartException` keeps its own code. Parameter, definition and DSL exceptions become code
     * 2 with their diagnostic code and any field, task or source they carry. Anything else,
     * including `Error`s, becomes code 40 with INTERNAL_ERROR.
     */
    private int execute(CliOptions options) {
        try {
            return dispatch(options);
        } catch (StartException exception) {
            error(exception, options.logFormat() == LoggingConfig.Format.JSON);
            return exception.code();
        } catch (ParameterException exception) {
            error(new StartException(2, safeMessage(exception), exception,
                    exception.code(), exception.parameterName(), null, null),
                    options.logFormat() == LoggingConfig.Format.JSON);
            return 2;
        } catch (DefinitionException exception) {
            error(new StartException(2, safeMessage(exception), exception,
                    exception.code(), null, null, null),
                    options.logFormat() == LoggingConfig.Format.JSON);
            return 2;
        } catch (GroovyDslException exception) {
            // The source is formatted as file and line joined by a colon, e.g. "job.groovy:12", or
            // left null when the exception has none.
            error(new StartException(2, safeMessage(exception), exception,
                    exception.code(), exception.fieldName(), exception.taskId(),
                    exception.source() == null ? null
                            : exception.source().file() + ":"
                                    + exception.source().line()),
                    options.logFormat() == LoggingConfig.Format.JSON);
            return 2;
        } catch (Throwable throwable) {
            error(new StartException(40, "Interner Runnerfehler: "
                    + safeMessage(throwable), throwable,
                    "INTERNAL_ERROR", null, null, null),
                    options.logFormat() == LoggingConfig.Format.JSON);
            return 40;
        }
    }

    private int dispatch(CliOptions options) {
        return switch (options.command()) {
            // Both help modes share one case, and the inner check picks the command-specific or
            // the global text.
            case HELP, COMMAND_HELP -> {
                if (options.command() == CliOptions.Command.COMMAND_HELP) {
                    commandHelp();
                } else {
                    new HelpPrinter(out, locale).global();
                }
                yield 0;
            }
            case VERSION -> {
                new HelpPrinter(out, locale).version();
                yield 0;
            }
            case OPERATIONS -> operations(options);
            case PACKAGE -> packageCommand(options);
            // Each job command gets a fresh `JobRuntime`, given the job-only view of the options.
            case RUN, CHECK, PLAN -> new JobRuntime(out, err, environment, startCwd,
                    classLoader, clock).executeScript(options.jobOptions());
        };
    }

    private int packageCommand(CliOptions options) {
        // Help is checked first, so nothing is packaged when a help flag is present, even
        // alongside a descriptor.
        if (options.help()) {
            out.println(Messages.get(locale, "cli.package.help"));
            return 0;
        }
        try {
            // A packager failure becomes a code-2 `StartException` carrying the packager's own
            // diagnostic code; `execute` then reports it.
            JobPackageBuilder.PackageResult result = new JobPackager("6.0.0-SNAPSHOT", locale)
                    .packageJob(options.job(), options.output());
            out.println(Messages.format(locale, "cli.package.created", result.output()));
            out.println(Messages.format(locale, "cli.package.job", result.name(), result.version()));
            out.println(Messages.format(locale, "cli.package.entryClass", result.entryClass()));
            out.println(Messages.format(locale, "cli.package.classes", result.classCount(), result.resourceCount()));
            return 0;
        } catch (PackageException exception) {
            throw new StartException(2, safeMessage(exception), exception,
                    exception.code(), null, null, null);
        }
    }

    /**
     * Loads the registry on every call, and AsciiDoc output takes priority. In text mode, no
     * symbol lists all operations, and a symbol must match a registered symbol exactly, with case.
     */
    private int operations(CliOptions options) {
        OperationRegistry registry = loadRegistry();
        if (options.docFormat() == DocFormat.ADOC) {
            return asciiDocOperations(registry, options);
        }
        HelpPrinter help = new HelpPrinter(out, locale);
        if (options.operationSymbol() == null) {
            help.operations(registry);
        } else {
            try {
                help.operation(registry.registered().stream()
                        .filter(entry -> entry.operation().symbol()
                                .equals(options.operationSymbol()))
                        .findFirst().orElseThrow(() -> new StartException(2,
                                unknownSymbol(registry,
                                        options.operationSymbol()))));
            } catch (DefinitionException exception) {
                throw new StartException(2, safeMessage(exception), exception);
            }
        }
        return 0;
    }

    /**
     * Without a symbol the whole catalog is written to the output directory, which `CliOptions`
     * requires in that case. With a symbol, the table is printed when no output is set, otherwise
     * written as one file. Any `IOException` becomes exit code 2.
     */
    private int asciiDocOperations(OperationRegistry registry,
            CliOptions options) {
        AsciiDocTaskRenderer renderer = new AsciiDocTaskRenderer();
        try {
            if (options.operationSymbol() == null) {
                renderer.render(registry, options.output(), locale);
                return 0;
            }
            var operation = registry.registered().stream()
                    .map(OperationRegistry.RegisteredOperation::operation)
                    .filter(candidate -> candidate.symbol()
                            .equals(options.operationSymbol()))
                    .findFirst().orElseThrow(() -> new StartException(2,
                            unknownSymbol(registry,
                                    options.operationSymbol())));
            if (options.output() == null) {
                out.print(renderer.renderTaskTable(operation, locale));
            } else {
                renderer.writeTask(operation, options.output(), locale);
            }
            return 0;
        } catch (IOException exception) {
            throw new StartException(2, Messages.format(
                    locale, "cli.error.operations.write",
                    safeMessage(exception)), exception);
        }
    }

    /**
     * Registry loading failures are reported as code 2 instead of reaching the internal-error
     * path.
     */
    private OperationRegistry loadRegistry() {
        try {
            return OperationRegistry.load(classLoader, locale);
        } catch (DefinitionException exception) {
            throw new StartException(2, safeMessage(exception), exception);
        }
    }

    private void commandHelp() {
        out.println(Messages.get(locale, "cli.commandHelp"));
    }

    private String unknownSymbol(OperationRegistry registry, String symbol) {
        // Suggests the first symbol that equals the input ignoring case or contains it in lower
        // case. Example: input "db2" with "Db2Db" registered suggests "Db2Db"; with no match the
        // hint is empty.
        String suggestion = registry.all().stream()
                .map(operation -> operation.symbol())
                .filter(candidate -> candidate.equalsIgnoreCase(symbol)
                        || candidate.toLowerCase().contains(symbol.toLowerCase()))
                .findFirst().orElse(null);
        String hint = suggestion == null ? "" : Messages.format(
                locale, "cli.error.unknownOperation.suggestion", suggestion);
        return Messages.format(locale,
                "cli.error.unknownOperation", symbol, hint);
    }

    /**
     * JSON mode writes one event whose sequence is fixed at 1 and whose event_id is the command id
     * plus ":1". Text mode adds field, task and source only when non-blank, under localised
     * labels, in that order.
     */
    private void error(StartException exception, boolean json) {
        String message = safeMessage(exception);
        if (json) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("schema_version", 1);
            event.put("timestamp", clock.instant().toString());
            event.put("sequence", 1);
            event.put("event_id", commandId + ":1");
            event.put("level", "ERROR");
            event.put("event_name", "gretl.cli.error");
            event.put("message", message);
            event.put("command_id", commandId);
            event.put("exit_code", exception.code());
            err.println(Json.write(event));
        } else {
            Map<String, String> details = new LinkedHashMap<>();
            if (exception.field() != null && !exception.field().isBlank()) {
                details.put(Messages.get(locale, "log.field.field"), exception.field());
            }
            if (exception.task() != null && !exception.task().isBlank()) {
                details.put(Messages.get(locale, "log.field.task"), exception.task());
            }
            if (exception.source() != null && !exception.source().isBlank()) {
                details.put(Messages.get(locale, "log.field.source"), exception.source());
            }
            err.println(new TextFormatter(locale).formatProblem(clock.instant(),
                    exception.diagnosticCode(), null, message, details));
        }
    }

    private static String requestedLanguage(String[] args) {
        // Stops one short of the end, so a trailing "--lang" with no value is ignored; the first
        // occurrence wins.
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--lang")) return args[i + 1];
        }
        return null;
    }

    private static boolean jsonRequested(String[] args) {
        for (int i = 0; i < args.length - 1; i++) {
            // The value is compared ignoring case, so "--log-format JSON" also selects JSON.
            if (args[i].equals("--log-format")
                    && args[i + 1].equalsIgnoreCase("json")) return true;
        }
        return false;
    }

    /**
     * Falls back to the class name so messages are never blank; a bare `NullPointerException`
     * yields "java.lang.NullPointerException".
     */
    private static String safeMessage(Throwable value) {
        String message = value.getMessage();
        return message == null || message.isBlank() ? value.getClass().getName() : message;
    }
}

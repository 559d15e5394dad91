/*
 * Turns command-line arguments into one immutable options value for the CLI. The first argument
 * picks the mode: help and version flags return at once, and "operations" is parsed here.
 * "package" goes to `parsePackageCommand`, while run, check and plan are parsed by `JobOptions`
 * and copied over by `fromJob`. Fields a mode does not use stay null, empty or `TEXT`. Every
 * argument error is a `StartException` with exit code 2 and a message localised through
 * `Messages`. `jobOptions` converts back to the job-only view for the runtime.
 */
package ch.so.agi.gretl.cli;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.job.runtime.JobOptions;
import ch.so.agi.gretl.job.runtime.PlanGraphFormat;
import ch.so.agi.gretl.job.runtime.StartException;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.logging.LoggingConfig;
import ch.so.agi.gretl.runtime.runner.KeepWork;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Result of parsing CLI arguments.
 */
public record CliOptions(
        Command command,
        Path job,
        boolean help,
        List<String> targets,
        Path config,
        Path parameterFile,
        Map<String, String> parameters,
        Path workDir,
        Path report,
        Duration timeout,
        LoggingConfig.Format logFormat,
        LogLevel logLevel,
        KeepWork keepWork,
        String operationSymbol,
        Path output,
        String language,
        PlanGraphFormat graphFormat,
        DocFormat docFormat) {

    /**
     * All top-level CLI command/operation modes.
     */
    public enum Command {
        /** Show global help. */
        HELP,
        /** Show runtime version. */
        VERSION,
        /** List or describe registered operations. */
        OPERATIONS,
        /** Run a standalone or packaged job. */
        RUN,
        /** Validate a standalone or packaged job. */
        CHECK,
        /** Print a plan for a standalone or packaged job. */
        PLAN,
        /** Create a packaged job archive. */
        PACKAGE,
        /** Show help for the selected run/check/plan command. */
        COMMAND_HELP
    }

    /**
     * `List.copyOf` and `Map.copyOf` make unmodifiable copies and throw on a null collection or
     * null element, which is why every factory passes `List.of()` and `Map.of()` for unused modes.
     */
    public CliOptions {
        Objects.requireNonNull(command, "command");
        targets = List.copyOf(targets);
        parameters = Map.copyOf(parameters);
    }

    /** Parses using German as bootstrap language. */
    public static CliOptions parse(String[] args, Path startCwd) {
        return parse(args, startCwd, Locale.GERMAN);
    }

    /** Parses the CLI arguments into options. */
    public static CliOptions parse(String[] args, Path startCwd, Locale locale) {
        // Only the first argument is checked for help or version; a later "--help" after
        // "operations" starts with "-" and is rejected as an unknown option.
        if (args.length == 0) return command(Command.HELP);
        String first = args[0];
        if (first.equals("--help") || first.equals("-h")) return command(Command.HELP);
        if (first.equals("--version") || first.equals("-V")) return command(Command.VERSION);
        if (first.equals("operations")) {
            String symbol = null;
            String language = null;
            DocFormat docFormat = DocFormat.TEXT;
            Path output = null;
            // Options that take a value advance `i` through the `++i` handed to `requireValue`, so
            // the value is not read again as a symbol; at most one bare symbol is accepted.
            for (int i = 1; i < args.length; i++) {
                String argument = args[i];
                switch (argument) {
                    case "--lang" -> language = requireValue(args, ++i, argument, locale);
                    case "--format" -> {
                        String value = requireValue(args, ++i, argument, locale);
                        docFormat = docFormat(value, locale);
                    }
                    case "--output", "-o" -> output = resolve(startCwd, requireValue(args, ++i, argument, locale), locale);
                    default -> {
                        if (argument.startsWith("-")) {
                            throw new StartException(2, msg(locale, "cli.error.operations.unknownOption", argument));
                        }
                        if (symbol != null) throw new StartException(2, msg(locale, "cli.error.operations.maxSymbol"));
                        symbol = argument;
                    }
                }
            }
            // Output needs `ADOC`. `ADOC` with no symbol needs an output directory, because the
            // whole catalog is written as files. `ADOC` with a symbol but no output is allowed,
            // and `GretlCli` then prints the table.
            if (docFormat == DocFormat.TEXT && output != null) {
                throw new StartException(2, msg(locale, "cli.error.operations.outputRequiresAdoc"));
            }
            if (docFormat == DocFormat.ADOC && symbol == null && output == null) {
                throw new StartException(2, msg(locale, "cli.error.operations.adocOutputMissing"));
            }
            return new CliOptions(Command.OPERATIONS, null, false, List.of(), null, null, Map.of(),
                    null, null, null, null, null, null, symbol, output, language, null, docFormat);
        }
        // Any first word other than the four listed becomes an unknown-command error with exit
        // code 2.
        Command command = switch (first) {
            case "run" -> Command.RUN;
            case "check" -> Command.CHECK;
            case "plan" -> Command.PLAN;
            case "package" -> Command.PACKAGE;
            default -> throw new StartException(2, msg(locale, "cli.error.unknownCommand", first));
        };
        if (command == Command.PACKAGE) return parsePackageCommand(args, startCwd, locale);
        return parseJobCommand(command, args, startCwd, locale);
    }

    /**
     * Accepts one positional descriptor, resolved against the start directory, plus `--lang`,
     * `--output`/`-o` and a help flag in any position.
     */
    private static CliOptions parsePackageCommand(String[] args, Path startCwd, Locale locale) {
        Path descriptor = null;
        Path output = null;
        String language = null;
        boolean help = false;
        for (int i = 1; i < args.length; i++) {
            String argument = args[i];
            if (argument.equals("--help") || argument.equals("-h")) help = true;
            else if (argument.equals("--lang")) language = requireValue(args, ++i, argument, locale);
            else if (argument.equals("--output") || argument.equals("-o")) {
                output = resolve(startCwd, requireValue(args, ++i, argument, locale), locale);
            } else if (argument.startsWith("-")) {
                throw new StartException(2, msg(locale, "cli.error.package.unknownOption", argument));
            } else if (descriptor == null) {
                descriptor = resolve(startCwd, argument, locale);
            } else {
                throw new StartException(2, msg(locale, "cli.error.package.multipleDescriptors"));
            }
        }
        // Help skips the descriptor and output checks, so "package --help" works on its own.
        if (help) {
            return new CliOptions(Command.PACKAGE, descriptor, true, List.of(), null, null, Map.of(),
                    null, null, null, null, null, null, null, output, language, null, DocFormat.TEXT);
        }
        if (descriptor == null) {
            throw new StartException(2, msg(locale, "cli.error.package.descriptorMissing"));
        }
        if (output == null) throw new StartException(2, msg(locale, "cli.error.package.outputMissing"));
        return new CliOptions(Command.PACKAGE, descriptor, false, List.of(), null, null, Map.of(),
                null, null, null, null, null, null, null, output, language, null, DocFormat.TEXT);
    }

    /** Parses a packaged runtime launch using German as bootstrap language. */
    public static CliOptions parsePackaged(String[] args, Path startCwd) {
        return parsePackaged(args, startCwd, Locale.GERMAN);
    }

    /** Parses a packaged runtime command with localized diagnostics. */
    public static CliOptions parsePackaged(String[] args, Path startCwd, Locale locale) {
        // Packaged launches accept only job-style arguments; all parsing is done by
        // `JobOptions.parsePackaged`.
        return fromJob(JobOptions.parsePackaged(args, startCwd, locale));
    }

    private static CliOptions command(Command command) {
        return new CliOptions(command, null, false, List.of(), null, null, Map.of(), null, null, null,
                null, null, null, null, null, null, null, DocFormat.TEXT);
    }

    private static CliOptions parseJobCommand(Command command, String[] args, Path startCwd, Locale locale) {
        // Maps the command by enum name; `valueOf` throws `IllegalArgumentException` if
        // `JobOptions.Command` has no constant of the same name.
        return fromJob(JobOptions.parse(JobOptions.Command.valueOf(command.name()), args, startCwd, locale));
    }

    private static CliOptions fromJob(JobOptions value) {
        // Copies every job field across, with `operationSymbol` left null and `docFormat` fixed to
        // `TEXT`.
        return new CliOptions(Command.valueOf(value.command().name()), value.job(), value.help(),
                value.targets(), value.config(), value.parameterFile(), value.parameters(),
                value.workDir(), value.report(), value.timeout(), value.logFormat(), value.logLevel(),
                value.keepWork(), null, value.output(), value.language(), value.graphFormat(),
                DocFormat.TEXT);
    }

    /** Returns the job-only option view used by the runtime driver. */
    public JobOptions jobOptions() {
        // Drops `operationSymbol` and `docFormat`; the command name must also exist in
        // `JobOptions.Command`, and `GretlCli` calls this only for run, check and plan.
        return new JobOptions(JobOptions.Command.valueOf(command.name()), job, help, targets, config,
                parameterFile, parameters, workDir, report, timeout, logFormat, logLevel, keepWork,
                output, language, graphFormat);
    }

    public static String requireValue(String[] args, int index, String option, Locale locale) {
        // A missing value means either the index is past the end or the next token starts with
        // "-". Example: ["operations","--lang"] gives index 2 against length 2, which is an error;
        // a value beginning with "-" cannot be passed.
        if (index < args.length && !args[index].startsWith("-")) return args[index];
        throw new StartException(2, msg(locale, "cli.error.option.valueMissing", option));
    }

    public static Path resolve(Path base, String value, Locale locale) {
        Path path;
        try {
            // `Path.of` throws `InvalidPathException`, a `RuntimeException`, for malformed
            // strings; it is mapped to exit code 2.
            path = Path.of(value);
        } catch (RuntimeException exception) {
            throw new StartException(2, msg(locale, "cli.error.path.invalid", value));
        }
        // Relative paths are resolved against the base, then "." and ".." are removed. Example:
        // base /work with "../out" gives /out.
        return (path.isAbsolute() ? path : base.resolve(path)).toAbsolutePath().normalize();
    }

    private static DocFormat docFormat(String value, Locale locale) {
        try {
            // Matching ignores case, so "adoc" selects `ADOC`; `Locale.ROOT` keeps locale-specific
            // case rules out of the comparison.
            return DocFormat.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new StartException(2, msg(locale, "cli.error.operations.format", value));
        }
    }

    private static String msg(Locale locale, String key, Object... arguments) {
        return Messages.format(locale, key, arguments);
    }
}

/*
 * Parses the arguments of the run, check and plan commands into one immutable record, resolving
 * paths against the start directory and reading enum values case-insensitively. The two entry
 * points differ in where parsing starts and whether a bare argument may be the job path. In a
 * normal launch the first bare argument is the job; in a packaged launch every bare argument is a
 * target. Each usage error becomes a StartException with exit code 2 and a localised message.
 */
package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.cli.CliOptions;
import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.logging.LoggingConfig;
import ch.so.agi.gretl.runtime.runner.KeepWork;

import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.function.Function;

/** Options of the run, check and plan commands. */
public record JobOptions(Command command, Path job, boolean help, List<String> targets,
        Path config, Path parameterFile, Map<String, String> parameters, Path workDir,
        Path report, Duration timeout, LoggingConfig.Format logFormat, LogLevel logLevel,
        KeepWork keepWork, Path output, String language, PlanGraphFormat graphFormat) {

    /**
     * COMMAND_HELP replaces the requested command whenever --help or -h is given, so the caller
     * shows help instead of running.
     */
    public enum Command {
        RUN,
        CHECK,
        PLAN,
        COMMAND_HELP
    }

    /** Parses run, check or plan (args[0]); the first bare argument is the job. */
    public static JobOptions parse(Command command, String[] args, Path startCwd, Locale locale) {
        // Starts at index 1 because args[0] is the command name itself.
        return parse(command, args, 1, false, startCwd, locale);
    }

    /** Parses a packaged launch: run, check or plan are optional. */
    public static JobOptions parsePackaged(String[] args, Path startCwd, Locale locale) {
        // A leading word is taken as the command only if it is exactly run, check or plan;
        // otherwise parsing starts at index 0 with RUN. So ["copyRivers"] runs target copyRivers,
        // while ["plan", "copyRivers"] plans it.
        if (args.length > 0 && List.of("run", "check", "plan").contains(args[0])) {
            return parse(Command.valueOf(args[0].toUpperCase(Locale.ROOT)), args, 1, true, startCwd, locale);
        }
        return parse(Command.RUN, args, 0, true, startCwd, locale);
    }

    private static JobOptions parse(Command command, String[] args, int start, boolean packaged, Path cwd,
            Locale locale) {
        Path job = null;
        List<String> targets = new ArrayList<>();
        Map<String, String> parameters = new HashMap<>();
        Map<String, String> values = new HashMap<>();
        // Options that take a value advance i past it, and requireValue handles a missing value. A
        // repeated value option overwrites the earlier one, and a repeated -P key replaces the
        // earlier parameter.
        for (int i = start; i < args.length; i++) {
            String option = args[i];
            switch (option) {
                case "--help", "-h" -> values.put("--help", "");
                case "--param", "-P" -> {
                    String value = CliOptions.requireValue(args, ++i, option, locale);
                    int split = value.indexOf('=');
                    // The name needs at least one character before the first '=': "a=b=c" gives a
                    // → "b=c" and "a=" gives an empty value, while "=x" and "x" are rejected.
                    if (split < 1) throw invalid(option, value, locale);
                    parameters.put(value.substring(0, split), value.substring(split + 1));
                }
                case "--config", "--param-file", "--work-dir", "--report", "--timeout", "--log-format", "--log-level",
                        "--keep-work", "--output", "-o", "--lang", "--graph-format" -> values.put(option.equals("-o")
                                ? "--output" : option, CliOptions.requireValue(args, ++i, option, locale));
                default -> {
                    // Any unknown word starting with a dash is refused rather than treated as a
                    // target.
                    if (option.startsWith("-")) {
                        throw new StartException(2, Messages.format(locale, "cli.error.option.unknown", option));
                    }
                    // Once the job is set, later bare arguments are targets; a packaged launch has
                    // no job path at all.
                    if (job == null && !packaged) job = CliOptions.resolve(cwd, option, locale);
                    else targets.add(option);
                }
            }
        }
        boolean help = values.containsKey("--help");
        // A job path is required unless help was asked for, so "run --help" works without one.
        if (job == null && !packaged && !help) {
            throw new StartException(2, Messages.get(locale, "cli.error.job.missing"));
        }
        // Defaults are text log format, INFO level, keep work on failure and text graph format;
        // timeout, paths and language stay null when absent.
        return new JobOptions(help ? Command.COMMAND_HELP : command, job, help, targets,
                path(values, "--config", cwd, locale), path(values, "--param-file", cwd, locale), parameters,
                path(values, "--work-dir", cwd, locale), path(values, "--report", cwd, locale),
                value(values, "--timeout", null, Duration::parse, locale),
                value(values, "--log-format", "TEXT", LoggingConfig.Format::valueOf, locale),
                value(values, "--log-level", "INFO", LogLevel::valueOf, locale),
                value(values, "--keep-work", "ON_FAILURE", KeepWork::valueOf, locale),
                path(values, "--output", cwd, locale), values.get("--lang"),
                value(values, "--graph-format", "TEXT", PlanGraphFormat::valueOf, locale));
    }

    private static Path path(Map<String, String> values, String option, Path cwd, Locale locale) {
        return values.containsKey(option) ? CliOptions.resolve(cwd, values.get(option), locale) : null;
    }

    /** Parses an option's value in upper case, "on-failure" as ON_FAILURE. */
    private static <T> T value(Map<String, String> values, String option, String fallback,
            Function<String, T> parser, Locale locale) {
        String value = values.getOrDefault(option, fallback);
        try {
            // "on-failure" becomes ON_FAILURE and "debug" becomes DEBUG; a timeout "pt5m" becomes
            // "PT5M", which Duration.parse accepts. An absent option with a null fallback yields
            // null without calling the parser.
            return value == null ? null : parser.apply(value.replace('-', '_').toUpperCase(Locale.ROOT));
        } catch (RuntimeException exception) {
            throw invalid(option, value, locale);
        }
    }

    private static StartException invalid(String option, String value, Locale locale) {
        return new StartException(2, Messages.format(locale, "cli.error.option.invalid", option, value));
    }
}

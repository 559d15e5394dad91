/*
 * Turns the input fields of registered operations into AsciiDoc property tables, one `.adoc` file
 * per operation, named from its symbol. `render` first deletes earlier `task-*.adoc` files and
 * then writes one file per registry entry. `writeTask` writes a single file, and `renderTaskTable`
 * returns the same text so it can be printed instead. Each description cell joins help text,
 * default, allowed values and an example. It passes that through `AsciiDocTextRenderer` and then
 * escapes it for table cells, with every label taken from `Messages` for the given locale.
 */
package ch.so.agi.gretl.cli;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.job.runtime.OperationHelpText;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.runner.OperationRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Renders readable AsciiDoc property tables for DSL operations.
 */
final class AsciiDocTaskRenderer {

    /**
     * One instance is reused for every field description; its output is escaped afterwards by
     * `escapeCell`.
     */
    private final AsciiDocTextRenderer textRenderer = new AsciiDocTextRenderer();

    void render(OperationRegistry registry, Path outputDirectory, Locale locale)
            throws IOException {
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(outputDirectory, "outputDirectory");
        Objects.requireNonNull(locale, "locale");
        Files.createDirectories(outputDirectory);
        // Deleting before writing keeps files of operations no longer registered from lingering;
        // it comes after `createDirectories` because `Files.list` needs an existing directory.
        removeGeneratedTaskFiles(outputDirectory);
        for (OperationType<?, ?> operation : registry.all()) {
            write(outputDirectory.resolve(fileName(operation)),
                    renderTaskTable(operation, locale));
        }
    }

    void writeTask(OperationType<?, ?> operation, Path outputDirectory,
            Locale locale) throws IOException {
        Objects.requireNonNull(operation, "operation");
        Objects.requireNonNull(outputDirectory, "outputDirectory");
        Objects.requireNonNull(locale, "locale");
        Files.createDirectories(outputDirectory);
        write(outputDirectory.resolve(fileName(operation)),
                renderTaskTable(operation, locale));
    }

    /**
     * Builds a three-column table with widths in ratio 4:6:1 and a header row followed by a blank
     * line. Each input field then adds three cells: signature, description and a yes/no marker
     * styled with the `required` or `optional` role.
     */
    String renderTaskTable(OperationType<?, ?> operation, Locale locale) {
        Objects.requireNonNull(operation, "operation");
        Objects.requireNonNull(locale, "locale");
        StringBuilder out = new StringBuilder();
        out.append("[cols=\"4,6,1\", options=\"header\", role=\"gretl-task-properties\"]\n");
        out.append("|===\n");
        out.append("| ").append(text(locale, "doc.field")).append(" | ")
                .append(text(locale, "doc.description")).append(" | ")
                .append(text(locale, "doc.required")).append("\n\n");

        for (InputField<?, ?> field : operation.inputs()) {
            out.append("| ").append(fieldSignature(field)).append("\n");
            // A blank description still yields an empty cell, so every row keeps exactly three
            // cells.
            appendCell(out, inputDescription(operation, field, locale));
            out.append("| ").append(field.required()
                    ? "[.required]#" + text(locale, "doc.yes") + "#"
                    : "[.optional]#" + text(locale, "doc.no") + "#").append("\n\n");
        }
        out.append("|===\n");
        return out.toString();
    }

    String fileName(OperationType<?, ?> operation) {
        return anchor(operation) + ".adoc";
    }

    /**
     * Runs of non-alphanumerics become one hyphen, then one leading and one trailing hyphen are
     * dropped. Example: "Csv::Import!" gives "Csv-Import-", then "Csv-Import", then
     * "task-csv-import". The "task-" prefix is what `removeGeneratedTaskFiles` matches on.
     */
    String anchor(OperationType<?, ?> operation) {
        return "task-" + operation.symbol()
                .replaceAll("[^A-Za-z0-9]+", "-")
                .replaceAll("^-|-$", "")
                .toLowerCase(Locale.ROOT);
    }

    private String fieldSignature(InputField<?, ?> field) {
        return "[.dsl-signature]#*" + field.name() + "* = "
                + field.valueType() + "#";
    }

    /**
     * Lines are joined with "\n": the help description, an optional default line, an optional
     * allowed-values line and always an example line. The joined text is rendered, then
     * `escapeCell` turns each newline into an AsciiDoc hard break.
     */
    private String inputDescription(OperationType<?, ?> operation,
            InputField<?, ?> field, Locale locale) {
        String description = OperationHelpText.fieldDescription(
                operation, field.name(), locale);
        StringBuilder details = new StringBuilder(description);
        field.defaultValue().ifPresent(value -> details.append("\n")
                .append(text(locale, "doc.default")).append(": ")
                .append(code(OperationHelpText.displayDefault(value))));
        if (!field.allowedValues().isEmpty()) {
            details.append("\n").append(text(locale, "doc.allowed")).append(": ")
                    .append(String.join(", ", field.allowedValues().stream()
                            .map(AsciiDocTaskRenderer::code).toList()));
        }
        details.append("\n").append(text(locale, "doc.example")).append(": ")
                .append(code(field.example()));
        return escapeCell(textRenderer.render(details.toString()));
    }

    /**
     * Backticks and hashes are backslash-escaped so they cannot close the span early; "a#b"
     * becomes `[.code-fragment]#`a\#b`#`.
     */
    private static String code(String value) {
        return "[.code-fragment]#`"
                + value.replace("`", "\\`").replace("#", "\\#") + "`#";
    }

    private static void appendCell(StringBuilder out, String value) {
        if (value == null || value.isBlank()) {
            out.append("|\n");
        } else {
            out.append("| ").append(value).append("\n");
        }
    }

    /**
     * A raw pipe would open a new cell, so it is escaped. CRLF is normalised first so each break
     * becomes " +\n" once; "x\r\ny" gives "x +\ny".
     */
    private static String escapeCell(String value) {
        return value.replace("|", "\\|").replace("\r\n", "\n")
                .replace("\n", " +\n");
    }

    private static void write(Path file, String content) throws IOException {
        // With no open options given, an existing file is truncated and overwritten.
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    private static void removeGeneratedTaskFiles(Path outputDirectory)
            throws IOException {
        // Only direct entries of the directory are listed, not subdirectories; matching paths are
        // collected first and deleted afterwards.
        try (Stream<Path> files = Files.list(outputDirectory)) {
            List<Path> stale = new ArrayList<>();
            files.filter(path -> path.getFileName().toString()
                    .startsWith("task-"))
                    .filter(path -> path.getFileName().toString()
                            .endsWith(".adoc"))
                    .forEach(stale::add);
            for (Path path : stale) {
                Files.deleteIfExists(path);
            }
        }
    }

    private static String text(Locale locale, String key) {
        return Messages.get(locale, key);
    }
}

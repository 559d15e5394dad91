/*
 * Writes help output to one stream in one locale: the global usage text, a fixed version line, a
 * one-line-per-operation catalogue and a detailed page per operation. Labels such as "required" or
 * "default" come from Messages. Operation and field descriptions come from OperationHelpText, so
 * an operation without its help bundle fails while its help is printed.
 */
package ch.so.agi.gretl.cli;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.job.runtime.OperationHelpText;
import ch.so.agi.gretl.runtime.api.*;
import ch.so.agi.gretl.runtime.runner.OperationRegistry;

import java.io.PrintStream;
import java.util.Locale;

/** Prints the help texts and the operations catalogue. */
final class HelpPrinter {

    private final PrintStream out;
    private final Locale locale;

    HelpPrinter(PrintStream out, Locale locale) {
        this.out = out;
        this.locale = locale;
    }

    void global() {
        out.println(Messages.get(locale, "cli.help"));
    }

    void version() {
        out.println("gretl 6.0.0-SNAPSHOT");
    }

    void operations(OperationRegistry registry) {
        for (OperationType<?, ?> operation : registry.all()) {
            // Pads the symbol to 20 characters so the descriptions line up; a longer symbol just
            // pushes its description right. Lines follow the registry's order, which is sorted by
            // symbol.
            out.printf("%-20s %s%n", operation.symbol(),
                    OperationHelpText.description(operation, locale));
        }
    }

    void operation(OperationRegistry.RegisteredOperation entry) {
        OperationType<?, ?> operation = entry.operation();
        out.println(operation.symbol());
        out.println(OperationHelpText.description(operation, locale));
        for (InputField<?, ?> field : operation.inputs()) {
            out.println();
            // One block per input: name, DSL type and whether it is required, then indented
            // description and details; with German labels an optional Integer field reads "Integer
            // (Pflicht: nein)".
            out.println("  " + field.name() + " = " + field.valueType() + "  (" + text("doc.required") + ": "
                    + text(field.required() ? "doc.yes" : "doc.no") + ")");
            out.println("    " + OperationHelpText.fieldDescription(operation, field.name(), locale));
            // Default and allowed values appear only when present, and string defaults are shown
            // quoted by displayDefault; the example line is printed for every field.
            field.defaultValue().ifPresent(value -> detail("doc.default", OperationHelpText.displayDefault(value)));
            if (!field.allowedValues().isEmpty()) detail("doc.allowed", String.join(", ", field.allowedValues()));
            detail("doc.example", field.example());
        }
    }

    private void detail(String key, String value) {
        out.println("    " + text(key) + ": " + value);
    }

    private String text(String key) {
        return Messages.get(locale, key);
    }
}

/*
 * Builds one log line from the ISO instant, a localised level label, an optional diagnostic code,
 * an optional bracketed task id and the message. A problem is an ERROR line followed by one
 * indented "label: value" line per detail. Level labels are looked up as log.level.<level> in the
 * bundle of the chosen locale.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.LogLevel;

import java.time.Instant;
import java.util.*;

/** Formats events and problems as text lines with localised level labels. */
public final class TextFormatter {

    private final Locale locale;

    public TextFormatter(Locale locale) {
        this.locale = locale;
    }

    public String formatProblem(Instant time, String diagnosticCode, String taskId, String message,
            Map<String, String> details) {
        StringBuilder out = new StringBuilder(line(time, LogLevel.ERROR, diagnosticCode, taskId, message));
        // Details appear in the map's iteration order, each on a new line indented by two spaces.
        details.forEach((label, value) -> out.append("\n  ").append(label).append(": ").append(value));
        return out.toString();
    }

    public String format(Instant time, LogLevel level, String taskId, String message) {
        return line(time, level, null, taskId, message);
    }

    private String line(Instant time, LogLevel level, String code, String taskId, String message) {
        // The key is the lower-cased level name, for example log.level.warn for WARN.
        StringBuilder out = new StringBuilder(time.toString()).append(' ')
                .append(Messages.get(locale, "log.level." + level.name().toLowerCase(Locale.ROOT)));
        if (code != null) out.append(' ').append(code);
        if (taskId != null) out.append(" [").append(taskId).append(']');
        return out.append(' ').append(message).toString();
    }
}

package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.runtime.api.LogLevel;

/** How and from which level events are written. */
public record LoggingConfig(Format format, LogLevel level) {

    /**
     * Chosen on the command line, e.g. --log-format json.
     */
    public enum Format {
        TEXT,
        JSON
    }
}

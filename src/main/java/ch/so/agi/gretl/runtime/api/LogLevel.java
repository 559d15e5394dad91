package ch.so.agi.gretl.runtime.api;

/** Severity of a log event. */
public enum LogLevel {
    /**
     * Names are lowercased into message keys such as log.level.warn, so renaming a constant needs
     * a new label.
     */
    DEBUG,
    INFO,
    WARN,
    ERROR
}

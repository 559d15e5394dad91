package ch.so.agi.gretl.cli;

/** Output formats for the operations catalog. */
public enum DocFormat {
    /**
     * Default: plain-text help printed to stdout.
     */
    TEXT,
    /** Render AsciiDoc property tables for registered operations. */
    ADOC
}

package ch.so.agi.gretl.runtime.runner;

/** When the work directory of a run is kept. */
public enum KeepWork {
    /**
     * Set with --keep-work, e.g. always.
     */
    NEVER,
    ON_FAILURE,
    ALWAYS
}

package ch.so.agi.gretl.job.runtime;

/** Output formats of the plan command. */
public enum PlanGraphFormat {
    TEXT,
    /**
     * DOT prints a Graphviz digraph; TEXT prints a numbered list of steps.
     */
    DOT
}

package ch.so.agi.gretl.runtime.api;

import java.nio.file.Path;

/** A running task's id, work directory and the job's own files. */
public record OperationContext(String taskId, Path workDir, ClassLoader jobFiles) {
}

/*
 * Carries a diagnostic code plus the field, task and script location of a fault in a job script;
 * each value is stored as given, so any of them may be null.
 */
package ch.so.agi.gretl.runtime.groovy;

/** A fault in a job script, with the field, task and script line it concerns. */
public class GroovyDslException extends RuntimeException {

    /**
     * Script file name and line number that a fault points to.
     */
    public record Source(String file, int line) {
    }

    private final String code;
    private final String fieldName;
    private final String taskId;
    private final Source source;

    public GroovyDslException(String code, String message, String fieldName, String taskId,
            Source source) {
        super(message);
        this.code = code;
        this.fieldName = fieldName;
        this.taskId = taskId;
        this.source = source;
    }

    public String code() {
        return code;
    }

    public String fieldName() {
        return fieldName;
    }

    public String taskId() {
        return taskId;
    }

    public Source source() {
        return source;
    }
}

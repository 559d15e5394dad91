/*
 * Carries an exit code plus an optional diagnostic code, field, task and source for error reports.
 * The two shorter constructors set the diagnostic code to USAGE and leave field, task and source
 * null; the full constructor stores every value as given.
 */
package ch.so.agi.gretl.job.runtime;

/** A failure that ends a command with an exit code, with optional diagnostic context. */
public class StartException extends RuntimeException {

    /**
     * Exit code the command ends with; the option parser uses 2 for usage errors.
     */
    private final int code;
    private final String diagnosticCode;
    private final String field;
    private final String task;
    private final String source;

    public StartException(int code, String message) {
        this(code, message, null);
    }

    public StartException(int code, String message, Throwable cause) {
        this(code, message, cause, "USAGE", null, null, null);
    }

    public StartException(int code, String message, Throwable cause, String diagnosticCode,
            String field, String task, String source) {
        super(message, cause);
        this.code = code;
        this.diagnosticCode = diagnosticCode;
        this.field = field;
        this.task = task;
        this.source = source;
    }

    public int code() {
        return code;
    }

    public String diagnosticCode() {
        return diagnosticCode;
    }

    public String field() {
        return field;
    }

    public String task() {
        return task;
    }

    public String source() {
        return source;
    }
}

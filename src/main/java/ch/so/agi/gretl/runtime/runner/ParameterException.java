/*
 * Carries a diagnostic code and a parameter name next to the message, so a report can name the
 * parameter without parsing the text.
 */
package ch.so.agi.gretl.runtime.runner;

/** A job parameter that is read but not given. */
public class ParameterException extends RuntimeException {

    private final String code;
    private final String parameterName;

    public ParameterException(String code, String parameterName, String message) {
        super(message);
        this.code = code;
        this.parameterName = parameterName;
    }

    public String code() {
        return code;
    }

    public String parameterName() {
        return parameterName;
    }
}

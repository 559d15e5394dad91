package ch.so.agi.gretl.runtime.runner;

/** A job or operation definition that cannot be used. */
public class DefinitionException extends RuntimeException {

    /**
     * A stable code such as DUPLICATE_OPERATION, apart from the message.
     */
    private final String code;

    public DefinitionException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}

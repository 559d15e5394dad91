/*
 * Failure while packaging a job, with a stable code such as COMPILE_ERROR, FILE_ERROR or
 * DESCRIPTOR_KEY_MISSING next to the localised message.
 */
package ch.so.agi.gretl.packager;

/** A job that cannot be packaged. */
public class PackageException extends RuntimeException {

    private final String code;

    public PackageException(String code, String message) {
        this(code, message, null);
    }

    public PackageException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String code() {
        return code;
    }
}

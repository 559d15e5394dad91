/*
 * Looks up an operation's help texts in a properties bundle named after the operation's class and
 * loaded through that class's loader, under the keys "description" and "field.<name>". A missing
 * bundle or key becomes a DefinitionException coded HELP_TEXT_MISSING that names the symbol and
 * the key. Default values are also rendered here for display.
 */
package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.runner.DefinitionException;

import java.util.*;

/** Help texts of an operation, from the properties bundle named like its class. */
public final class OperationHelpText {

    private OperationHelpText() {
    }

    public static String description(OperationType<?, ?> operation, Locale locale) {
        return text(operation, "description", locale);
    }

    public static String fieldDescription(OperationType<?, ?> operation, String field,
            Locale locale) {
        return text(operation, "field." + field, locale);
    }

    public static String displayDefault(Object value) {
        // A string is shown as a quoted literal with backslashes and quotes escaped, so it's shows
        // as 'it\'s'; any other value uses String.valueOf, so 5000 shows as 5000.
        return value instanceof String text
                ? "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'"
                : String.valueOf(value);
    }

    private static String text(OperationType<?, ?> operation, String key, Locale locale) {
        Class<?> type = operation.getClass();
        try {
            // Properties only: the class format would load the operation class itself as the bundle.
            return ResourceBundle.getBundle(type.getName(), locale, type.getClassLoader(), Messages.CONTROL)
                    .getString(key);
        } catch (MissingResourceException exception) {
            throw new DefinitionException("HELP_TEXT_MISSING",
                    Messages.format(locale, "help.missing", operation.symbol(), key));
        }
    }
}

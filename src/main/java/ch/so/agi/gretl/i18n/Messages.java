package ch.so.agi.gretl.i18n;

import java.text.MessageFormat;
import java.util.*;

/** Localised texts: German in the root bundle, English in messages_en. */
public final class Messages {

    /** Properties only, no fallback: the JVM's locale never chooses a bundle. */
    public static final ResourceBundle.Control CONTROL = ResourceBundle.Control
            .getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private Messages() {
    }

    public static String get(Locale locale, String key) {
        // With CONTROL, an unsupported locale such as French gets the root German bundle, not the
        // bundle of the JVM's default locale.
        return ResourceBundle.getBundle("ch.so.agi.gretl.i18n.messages", locale,
                Messages.class.getClassLoader(), CONTROL).getString(key);
    }

    public static String format(Locale locale, String key, Object... args) {
        // Arguments are formatted for the locale. As always with MessageFormat, a literal
        // apostrophe in a text must be doubled.
        return new MessageFormat(get(locale, key), locale).format(args);
    }
}

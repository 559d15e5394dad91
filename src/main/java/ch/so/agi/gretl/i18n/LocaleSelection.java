/*
 * Chooses German or English from the first candidate whose language tag names one of them, in the
 * order explicit option, environment, configuration, then the fallback locale; null and other
 * languages are skipped, and German is the final default.
 */
package ch.so.agi.gretl.i18n;

import java.util.Locale;

/** Picks the language of the program's texts. */
public final class LocaleSelection {

    private LocaleSelection() {
    }

    public static Locale resolve(String explicit, String environment, String configured,
            Locale fallback) {
        for (String tag : new String[] {explicit, environment, configured,
                fallback.getLanguage()}) {
            String language = tag == null ? "" : Locale.forLanguageTag(tag).getLanguage();
            if (language.equals("de") || language.equals("en")) return new Locale(language);
        }
        return Locale.GERMAN;
    }
}

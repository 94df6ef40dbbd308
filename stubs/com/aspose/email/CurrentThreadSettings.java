/* Stand-in for Aspose.Email's com.aspose.email.CurrentThreadSettings (commercial library, not on Maven
 * Central): the locale the mail library formats with on the current thread. */
package com.aspose.email;

import java.util.Locale;

public class CurrentThreadSettings {

    private static final ThreadLocal<Locale> LOCALE = ThreadLocal.withInitial(Locale::getDefault);

    /** A language tag such as "en-US". */
    public static void setLocale(String languageTag) {
        LOCALE.set(Locale.forLanguageTag(languageTag));
    }

    public static Locale getLocale() {
        return LOCALE.get();
    }
}

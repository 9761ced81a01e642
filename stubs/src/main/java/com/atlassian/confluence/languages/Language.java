// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.languages;

import java.util.Locale;

public class Language {
    private final Locale locale;

    public Language(Locale locale) {
        this.locale = locale;
    }

    public String getLanguage() {
        return locale.getLanguage();
    }

    public String getCountry() {
        return locale.getCountry();
    }
}

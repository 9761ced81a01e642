// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.languages;

public interface LanguageManager {
    Language getGlobalDefaultLanguage();
}

// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.bandana;

public interface BandanaManager {
    void setValue(BandanaContext context, String key, Object value);

    Object getValue(BandanaContext context, String key);

    void removeValue(BandanaContext context, String key);

    Iterable<String> getKeys(BandanaContext context);
}

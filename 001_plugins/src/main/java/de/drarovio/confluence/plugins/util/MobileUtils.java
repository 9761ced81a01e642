package de.drarovio.confluence.plugins.util;

import java.util.regex.Pattern;

/**
 * Tells mobile browsers from desktop ones by their user agent.
 */
public class MobileUtils {

    private static final Pattern MOBILE_AGENT = Pattern.compile("android|iphone|ipad|ipod|mobile|blackberry|windows phone|opera mini|iemobile", Pattern.CASE_INSENSITIVE);

    public static boolean isMobileViewRequest(String userAgent) {
        return MOBILE_AGENT.matcher(userAgent).find();
    }
}

/*
 * String constants shared across the plugin: three image-type labels and two settings keys, where
 * the message key is the reference key with a suffix appended.
 */
package de.drarovio.confluence.plugins.model;

public class GalleryConstants {
    public static final String TYPE_OF_IMAGE_SCALED = "scaled";
    public static final String TYPE_OF_IMAGE_THUMBNAIL = "thumbnail";
    public static final String TYPE_OF_IMAGE_CROPPED = "cropped";

    /**
     * The message key below is built from this value, so changing it renames both keys and leaves
     * settings stored under the old names unread.
     */
    public static final String PLUGIN_SETTINGS_KEY_REFERENCE = "xalt" + ".advanced-image-gallery.reference-config";
    public static final String PLUGIN_SETTINGS_KEY_REFERENCE_MESSAGE = PLUGIN_SETTINGS_KEY_REFERENCE + ".reference-message";
}

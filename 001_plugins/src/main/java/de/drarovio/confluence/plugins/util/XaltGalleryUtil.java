package de.drarovio.confluence.plugins.util;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;

import de.drarovio.confluence.plugins.model.Gallery;

/**
 * Contains constants and static helpers used throughout the plugin
 *
 */
public class XaltGalleryUtil {
	// common key prefix
	public static final String PREFIX = "de.drarovio.confluence.plugins.";

	// primary xalt-gallery macro key
	public static final String XALT_GALLERY_MACRO_KEY = PREFIX + "advanced-gallery-macro." + "xalt-gallery";

	// key for the gallery setting tab
	public static final String XALT_GALLERY_SETTING_KEY = PREFIX + "advanced-gallery-macro." + "xalt-gallery" + "-setting";

	// name of the xalt gallery
	public static final String XALT_GALLERY_MACRO_NAME = "xalt-gallery";

	// xalt gallery specific image thumbnails key
	public static final String XALT_GALLERY_THUMBNAILS_KEY = PREFIX + "advanced-gallery-macro." + XALT_GALLERY_MACRO_NAME + "_thumbnails";

	/**
	 * Squares count as portrait, as in ImageScalerHelper.
	 */
	public static boolean isLandscapeImage(Integer width, Integer height) {
		if (width > height) {
			return true;
		}
		return false;
	}

	/**
	 * True when either the "-thumbnail" or the "-scale" label is present. A null attachment gives
	 * false.
	 */
	public static boolean isXaltGalleryImageScaled(Attachment thumbnailAttachment) {
		if (thumbnailAttachment != null) {
			boolean isThumbnailExist = false;
			boolean isScaleExist = false;
			for (Label label : thumbnailAttachment.getLabels()) {
				if (label.getDisplayTitle().equals(XALT_GALLERY_MACRO_NAME + "-thumbnail")) {
					isThumbnailExist = true;
				}
				if (label.getDisplayTitle().equals(XALT_GALLERY_MACRO_NAME + "-scale")) {
					isScaleExist = true;
				}
			}
			return isThumbnailExist || isScaleExist;
		}
		return false;
	}

	/**
	 * checks and sets the gallery size based on the name/dimensions
	 * @param gallery {@link Gallery}
	 */
	public static void checkAndSetGallerySize(Gallery gallery) {
		// Tries the name first and falls back to "WxH". On a fallback, the stored name is replaced
		// by the matched constant's name, and width and height are always taken from the constant.
		// When the name is unknown, the dimensions must match a known size.
		GallerySize gallerySize = GallerySize.getSizeByName(gallery.getGallerySize());
		if (gallerySize == null) {
			gallerySize = GallerySize.getSizeByDimensions(gallery.getGalleryWidth() + "x" + gallery.getGalleryHeight());
			gallery.setGallerySize(gallerySize.name());
		}
		gallery.setGalleryWidth(gallerySize.getWidth());
		gallery.setGalleryHeight(gallerySize.getHeight());
	}
}

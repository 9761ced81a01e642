/*
 * Rescales gallery pictures and saves the result. Each public method gets a target box from the
 * gallery's display type through createGalleryScaleByGallery, asks ImageScalerHelper for scaled
 * URLs and dimensions, writes them onto the given Picture and then saves the whole gallery through
 * GalleryService. When scaling yields no response, the picture's scaled URLs and dimensions are
 * set to null rather than left as they were. The two gallery-wide overloads also share a
 * ReScaleProgress meter: each successful save advances its count by one, and a failed save marks
 * the run as failed.
 */
package de.drarovio.confluence.plugins.transaction;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.drarovio.confluence.plugins.model.Gallery;
import de.drarovio.confluence.plugins.model.GalleryScale;
import de.drarovio.confluence.plugins.model.ImageResponse;
import de.drarovio.confluence.plugins.model.Picture;
import de.drarovio.confluence.plugins.model.ReScaleProgress;
import de.drarovio.confluence.plugins.service.GalleryService;
import de.drarovio.confluence.plugins.util.ImageScalerHelper;
import de.drarovio.confluence.plugins.util.ReScaleTaskStatus;
import de.drarovio.confluence.plugins.util.XaltGalleryImageSize;
import de.drarovio.confluence.plugins.util.XaltGalleryUtil;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named()
public class ScaleImageTransaction {

    private static final Logger log = LoggerFactory.getLogger(ScaleImageTransaction.class);
    private final ImageScalerHelper imageScalerHelper;
    private final GalleryService galleryService;
    /**
     * Display type for which the gallery's own width and height are ignored and the HALF size is
     * used instead.
     */
    private static final String DISPLAY_TYPE_MASONRY = "masonry";
    /**
     * Used only by scaleImageTransaction, to load the page content object from the gallery's page
     * ID.
     */
    private final ContentEntityManager contentEntityManager;

    @Inject
    public ScaleImageTransaction(ImageScalerHelper imageScalerHelper, GalleryService galleryService,
                                 @ComponentImport @Named("contentEntityManager") ContentEntityManager contentEntityManager) {

        this.imageScalerHelper = imageScalerHelper;
        this.galleryService = galleryService;
        this.contentEntityManager = contentEntityManager;
    }

    /**
     * Scales one attachment to the gallery's current target size and stores the result on picture,
     * then saves the gallery with pictureList. The changes on picture reach the saved gallery only
     * if picture is an element of pictureList. Returns the page ID, or null when the save fails.
     */
    public Long scaleImageTransaction(Gallery gallery, List<Picture> pictureList, Picture picture, Attachment image){
        // Masonry galleries get the HALF box; every other display type uses the gallery's
        // configured width and height.
        GalleryScale currentScale = createGalleryScaleByGallery(gallery);
        // Here the helper picks the target size first and scales the given attachment directly,
        // whereas the overloads below hand the raw width and height to prepScaleImage.
        XaltGalleryImageSize targetSize = imageScalerHelper.getTargetScaleSize(currentScale.getWidth(), currentScale.getHeight());
        ContentEntityObject ceo = contentEntityManager.getById(Long.valueOf(gallery.getPageId()));
        ImageResponse imageResponse = imageScalerHelper.scaleImage(image, ceo, targetSize);

        String scaledImageURL = null;
        String scaled2xImageURL = null;
        Integer width = null;
        Integer height = null;
        // With no response, all four values stay null and overwrite whatever the picture held
        // before.
        if (imageResponse != null) {
            scaledImageURL = imageResponse.getScaledImageURL();
            scaled2xImageURL = imageResponse.getScaled2xImageURL();
            width = imageResponse.getWidth();
            height = imageResponse.getHeight();
        }

        picture.setScaledImageURL(scaledImageURL);
        picture.setScaled2xImageURL(scaled2xImageURL);
        picture.setOriginalWidth(width);
        picture.setOriginalHeight(height);

        // Set before the save so that updateGallery persists the list that holds the updated
        // picture.
        gallery.setPictures(pictureList);
        try {
            galleryService.updateGallery(gallery, XaltGalleryUtil.XALT_GALLERY_MACRO_KEY, gallery.getName());
        } catch (Exception e) {
            log.error("Error updating Gallery on Page ID - " + gallery.getPageId(), e);
            return null;
        }
        return Long.valueOf(gallery.getPageId());
    }


    /**
     * Scales one picture, found by its file name on the gallery's page, saves the gallery and
     * counts the picture on the optional progress meter.
     */
    public Long scaleGalleryTransaction(Picture picture, Gallery gallery, List<Picture> pictureList, ReScaleProgress reScaleProgress) {
        GalleryScale currentScale = createGalleryScaleByGallery(gallery);
        // The helper resolves the page itself from the page ID; the next overload takes a content
        // object the caller has already loaded.
        ImageResponse scaledImage = imageScalerHelper.prepScaleImage(Long.valueOf(gallery.getPageId()), picture.getFileName(), currentScale.getWidth(), currentScale.getHeight());

        String scaledImageURL = null;
        String scaled2xImageURL = null;
        Integer width = null;
        Integer height = null;
        if (scaledImage != null) {
            scaledImageURL = scaledImage.getScaledImageURL();
            scaled2xImageURL = scaledImage.getScaled2xImageURL();
            width = scaledImage.getWidth();
            height = scaledImage.getHeight();
        }

        picture.setScaledImageURL(scaledImageURL);
        picture.setScaled2xImageURL(scaled2xImageURL);
        picture.setOriginalWidth(width);
        picture.setOriginalHeight(height);

        gallery.setPictures(pictureList);
        try {
            galleryService.updateGallery(gallery, XaltGalleryUtil.XALT_GALLERY_MACRO_KEY, gallery.getName());
            // Progress is counted only after a successful save: at count 3 of 10 images the meter
            // is set to 4 and its percentage is computed from 4 of 10.
            if (reScaleProgress != null) {
                ProgressMeter rescaleProgressMeter = reScaleProgress.getProgressMeter();
                int currentCount = rescaleProgressMeter.getCurrentCount();
                rescaleProgressMeter.setCurrentCount(++currentCount);
                rescaleProgressMeter.setPercentage(currentCount, reScaleProgress.getTotalImages());
            }
        } catch (Exception e) {
            log.error("Error updating Gallery on Page ID - " + gallery.getPageId());
            log.error(e.getMessage());
            // A failed save marks the whole rescale run as failed, not only this picture.
            if (reScaleProgress != null) {
                ProgressMeter rescaleProgressMeter = reScaleProgress.getProgressMeter();
                rescaleProgressMeter.setStatus(ReScaleTaskStatus.FAILED.getI18n());
                rescaleProgressMeter.setCompletedSuccessfully(false);
            }

        } finally {
            // Because it returns from finally, the method gives back the page ID whether or not
            // the save worked, and no exception from the try or catch block reaches the caller.
            return Long.valueOf(gallery.getPageId());
        }
    }

    /**
     * Same steps and progress handling as the overload above, but it scales against the content
     * object passed in rather than one looked up from the page ID.
     */
    public Long scaleGalleryTransaction(Picture picture, Gallery gallery, List<Picture> pictureList, ReScaleProgress reScaleProgress, ContentEntityObject ceo) {
        GalleryScale currentScale = createGalleryScaleByGallery(gallery);
        ImageResponse scaledImage = imageScalerHelper.prepScaleImage(ceo, picture.getFileName(), currentScale.getWidth(), currentScale.getHeight());

        String scaledImageURL = null;
        String scaled2xImageURL = null;
        Integer width = null;
        Integer height = null;
        if (scaledImage != null) {
            scaledImageURL = scaledImage.getScaledImageURL();
            scaled2xImageURL = scaledImage.getScaled2xImageURL();
            width = scaledImage.getWidth();
            height = scaledImage.getHeight();
        }

        picture.setScaledImageURL(scaledImageURL);
        picture.setScaled2xImageURL(scaled2xImageURL);
        picture.setOriginalWidth(width);
        picture.setOriginalHeight(height);

        gallery.setPictures(pictureList);
        try {
            galleryService.updateGallery(gallery, XaltGalleryUtil.XALT_GALLERY_MACRO_KEY, gallery.getName());
            if (reScaleProgress != null) {
                ProgressMeter rescaleProgressMeter = reScaleProgress.getProgressMeter();
                int currentCount = rescaleProgressMeter.getCurrentCount();
                rescaleProgressMeter.setCurrentCount(++currentCount);
                rescaleProgressMeter.setPercentage(currentCount, reScaleProgress.getTotalImages());
            }
        } catch (Exception e) {
            log.error("Error updating Gallery on Page ID - " + gallery.getPageId());
            log.error(e.getMessage());
            if (reScaleProgress != null) {
                ProgressMeter rescaleProgressMeter = reScaleProgress.getProgressMeter();
                rescaleProgressMeter.setStatus(ReScaleTaskStatus.FAILED.getI18n());
                rescaleProgressMeter.setCompletedSuccessfully(false);
            }

        } finally {
            return Long.valueOf(gallery.getPageId());
        }
    }

    /**
     * Builds the box the scaler fits images into: a masonry gallery always gets the HALF width and
     * height, whatever its configured size.
     */
    private GalleryScale createGalleryScaleByGallery(Gallery gallery) {

        if (DISPLAY_TYPE_MASONRY.equals(gallery.getDisplayType())) {

            log.debug("Changing gallery values to half size for masonry");
            return new GalleryScale(XaltGalleryImageSize.HALF.getWidth(), XaltGalleryImageSize.HALF.getHeight());

        } else {
            return new GalleryScale(Integer.valueOf(gallery.getGalleryWidth()), Integer.valueOf(gallery.getGalleryHeight()));
        }

    }
}

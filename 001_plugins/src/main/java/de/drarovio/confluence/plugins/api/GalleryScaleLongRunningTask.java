/*
 * Scales all pictures of one gallery in the background and records the scaling state in the
 * gallery's settings. The short constructor looks up the gallery and settings by name at run time.
 * The long constructor takes an already loaded gallery and settings plus a content entity, which
 * PageAndBlogPostPublishListener uses. runInternal sets scalingImages and saves, then scales each
 * picture in its own transaction. Afterwards it clears scalingImages, sets imagesScaled to whether
 * every picture finished, and saves again. Other code reads scalingImages to skip galleries that
 * are in progress.
 */
package de.drarovio.confluence.plugins.api;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.drarovio.confluence.plugins.model.Gallery;
import de.drarovio.confluence.plugins.model.GallerySettings;
import de.drarovio.confluence.plugins.model.Picture;
import de.drarovio.confluence.plugins.service.GalleryService;
import de.drarovio.confluence.plugins.transaction.ScaleImageTransaction;
import de.drarovio.confluence.plugins.util.XaltGalleryUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GalleryScaleLongRunningTask extends ConfluenceAbstractLongRunningTask {

    private static final Logger log = LoggerFactory.getLogger(GalleryScaleLongRunningTask.class);
    private final TransactionTemplate transactionTemplate;
    private final GalleryService galleryService;
    private final ScaleImageTransaction scaleImageTransaction;
    private final String galleryName;
    /**
     * The content entity is null with the short constructor. When it is set, the
     * scaleGalleryTransaction overload that takes the entity is used for each picture.
     */
    private ContentEntityObject ceo;
    /**
     * This flag is true only when the long constructor was used, and it makes runInternal use the
     * supplied gallery and settings instead of looking them up.
     */
    private boolean isGalleryConfiguredAvailable = false;
    private Gallery configuredGallery;
    private GallerySettings configuredGallerySettings;

    public GalleryScaleLongRunningTask(TransactionTemplate transactionTemplate, GalleryService galleryService, ScaleImageTransaction scaleImageTransaction, String galleryName) {
        this.transactionTemplate = transactionTemplate;
        this.galleryService = galleryService;
        this.scaleImageTransaction = scaleImageTransaction;
        this.galleryName = galleryName;
    }

    public GalleryScaleLongRunningTask(TransactionTemplate transactionTemplate, GalleryService galleryService, ScaleImageTransaction scaleImageTransaction, String galleryName, ContentEntityObject ceo, Gallery configuredGallery, GallerySettings configuredGallerySettings) {
        this.isGalleryConfiguredAvailable = true;
        this.transactionTemplate = transactionTemplate;
        this.galleryService = galleryService;
        this.scaleImageTransaction = scaleImageTransaction;
        this.galleryName = galleryName;
        this.ceo = ceo;
        this.configuredGallery = configuredGallery;
        this.configuredGallerySettings = configuredGallerySettings;
    }

    @Override
    protected void runInternal() {
        log.debug("Running task: " + this.getName());

        Gallery gallery;
        GallerySettings settings;
        if (isGalleryConfiguredAvailable) {
            gallery = configuredGallery;
            settings = configuredGallerySettings;
        } else {
            gallery = this.galleryService.getGallery(XaltGalleryUtil.XALT_GALLERY_MACRO_KEY, galleryName);
            settings = galleryService.getGallerySettings(galleryName);
        }

        boolean isImagesScaled = false;
        // A missing gallery ends the task without saving any settings. With the short constructor,
        // the settings were already looked up before this check.
        if (gallery == null) {
            log.debug("Gallery scale long running task failed. Gallery:" + galleryName + " does not exists");
            return;
        }
        // The in-progress flag is saved before any picture is touched, so the re-scale task and
        // the publish listener skip this gallery meanwhile. A failed save is only logged.
        settings.setScalingImages(true);
        updateGalleryWithSetting(gallery, settings);

        List<Picture> pictureList = gallery.getPictures();
        try {
            // An exception from any picture leaves the loop at once, so the remaining pictures
            // stay unscaled and isImagesScaled stays false.
            for (Picture picture : pictureList) {

                transactionTemplate.execute(() -> {
                    if (ceo != null) {
                        log.debug("Content Entity Provided. Scaling image with Content Entity for image" + picture.getFileName());
                        // No ReScaleProgress is passed (null) because this task reports no
                        // per-picture progress.
                        return scaleImageTransaction.scaleGalleryTransaction(picture, gallery, pictureList, null, ceo);
                    }
                    return scaleImageTransaction.scaleGalleryTransaction(picture, gallery, pictureList, null);
                });
            }
            isImagesScaled = true;
        } catch (Exception e) {
            log.error("Content Entity update Interrupted. Will stop current scaling progress." + galleryName, e);
            settings.setImagesScaled(false);
        }

        log.info("Saving new settings");
        // This final save runs whether the loop finished or threw an Exception, so scalingImages
        // is cleared in both cases.
        settings.setScalingImages(false);
        settings.setImagesScaled(isImagesScaled);

        updateGalleryWithSetting(gallery, settings);
    }

    /**
     * Save errors are logged and swallowed so that a failed save does not end the task. The stored
     * flags may then keep their earlier values.
     */
    private void updateGalleryWithSetting(Gallery gallery, GallerySettings settings) {
        try {
            galleryService.updateGalleryWithSetting(gallery, settings, XaltGalleryUtil.XALT_GALLERY_MACRO_KEY, galleryName);
        } catch (Exception e) {
            log.error("Gallery unable to save settings for Gallery: " + galleryName, e);
        }
    }

    @Override
    public String getName() {
        return "Gallery scale long running task";
    }
}

/*
 * Scales a single image of a single gallery as a background task. When the task manager calls
 * runInternal, it resolves the attachment by file name on the page with the stored id. It loads
 * the gallery by name under the gallery macro key. Then it hands each gallery picture with the
 * same file name to ScaleImageTransaction, inside a transaction opened by TransactionTemplate. The
 * outcome is reported only through the inherited progress field, which is marked unsuccessful on a
 * missing image or gallery, or on a failed scale.
 */
package de.drarovio.confluence.plugins.api;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunnerResponse;

import de.drarovio.confluence.plugins.model.Gallery;
import de.drarovio.confluence.plugins.model.Picture;
import de.drarovio.confluence.plugins.service.GalleryService;
import de.drarovio.confluence.plugins.transaction.ScaleImageTransaction;
import de.drarovio.confluence.plugins.util.ImageScalerHelper;
import de.drarovio.confluence.plugins.util.XaltGalleryUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GalleryImageScaleLongRunningTask extends ConfluenceAbstractLongRunningTask {
    private static final Logger log = LoggerFactory.getLogger(GalleryImageScaleLongRunningTask.class);
    private final PageManager pageManager;
    private final TransactionTemplate transactionTemplate;
    private final ImageScalerHelper imageScalerHelper;
    private final GalleryService galleryService;
    private final ScaleImageTransaction scaleImageTransaction;
    /**
     * These three values pick the target: the page holding the attachment, the gallery by name,
     * and the image file name matched against the gallery's pictures.
     */
    private final Long pageID;
    private final String galleryName;
    private final String imageFileName;

    public GalleryImageScaleLongRunningTask(PageManager pageManager, TransactionTemplate transactionTemplate, ImageScalerHelper imageScalerHelper, GalleryService galleryService, ScaleImageTransaction scaleImageTransaction, Long pageID, String galleryName, String imageFilename) {
        this.pageManager = pageManager;
        this.transactionTemplate = transactionTemplate;
        this.imageScalerHelper = imageScalerHelper;
        this.galleryService = galleryService;
        this.scaleImageTransaction = scaleImageTransaction;
        this.pageID = pageID;
        this.galleryName = galleryName;
        this.imageFileName = imageFilename;
    }

    @Override
    protected void runInternal() {
        log.debug("Running task: " + this.getName());

        // The attachment is looked up on the page with the stored id, not on the page recorded in
        // the gallery.
        Attachment image = this.imageScalerHelper.getImage(this.imageFileName, pageManager.getAbstractPage(this.pageID));
        // The gallery is found by macro key and name only, so the page id plays no part in this
        // lookup.
        Gallery gallery = this.galleryService.getGallery(XaltGalleryUtil.XALT_GALLERY_MACRO_KEY, galleryName);

        // If either the image or the gallery cannot be found, the task ends here as failed and
        // nothing is scaled.
        if (image == null || gallery == null) {
            JobRunnerResponse.aborted("Gallery Image Scale Job Failed. Gallery:" + galleryName + " does not exists.");
            progress.setCompletedSuccessfully(false);
            return;
        }

        List<Picture> pictureList = gallery.getPictures();
        // Every picture whose file name matches is scaled, so a file listed twice is scaled twice.
        // Each match runs in its own transaction and receives the whole picture list; a failed
        // save marks the task as failed.
        for (Picture picture : pictureList) {
            if (picture.getFileName().equals(imageFileName)) {
                // Whatever the callback returns is what execute returns, and only a null result
                // counts as failure. Later matching pictures are still processed after one fails.
                if (transactionTemplate.execute(() -> scaleImageTransaction.scaleImageTransaction(gallery, pictureList, picture, image)) == null) {
                    progress.setCompletedSuccessfully(false);
                }
            }
        }
    }

    @Override
    public String getName() {
        return "Gallery image scale long running task";
    }
}

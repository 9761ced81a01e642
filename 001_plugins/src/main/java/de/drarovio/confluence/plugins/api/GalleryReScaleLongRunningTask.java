/*
 * Re-scales every picture of every gallery under the gallery macro key as one background task. It
 * counts all images first to size the progress, then wraps the task's progress in a
 * SubProgressMeter over that count. A single ReScaleProgress built on that meter is passed to
 * every scaleGalleryTransaction call, and each picture runs in its own transaction. Galleries
 * whose settings report scaling already in progress are skipped. At the end the meter is forced to
 * 100 percent with the completed status.
 */
package de.drarovio.confluence.plugins.api;

import com.atlassian.confluence.util.SubProgressMeter;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.drarovio.confluence.plugins.model.Gallery;
import de.drarovio.confluence.plugins.model.GallerySettings;
import de.drarovio.confluence.plugins.model.Picture;
import de.drarovio.confluence.plugins.model.ReScaleProgress;
import de.drarovio.confluence.plugins.service.GalleryService;
import de.drarovio.confluence.plugins.transaction.ScaleImageTransaction;
import de.drarovio.confluence.plugins.util.ReScaleTaskStatus;
import de.drarovio.confluence.plugins.util.XaltGalleryUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GalleryReScaleLongRunningTask extends ConfluenceAbstractLongRunningTask {
    private final Logger log = LoggerFactory.getLogger(GalleryReScaleLongRunningTask.class);
    private final GalleryService galleryService;
    private final TransactionTemplate transactionTemplate;
    private final ScaleImageTransaction scaleImageTransaction;

    public GalleryReScaleLongRunningTask(GalleryService galleryService, TransactionTemplate transactionTemplate, ScaleImageTransaction scaleImageTransaction) {
        this.galleryService = galleryService;
        this.transactionTemplate = transactionTemplate;
        this.scaleImageTransaction = scaleImageTransaction;
    }

    @Override
    public String getName() {
        return "Gallery re-scale long running task";
    }


    @Override
    protected void runInternal() {
        log.debug("Running task: " + this.getName());

        List<Gallery> galleryList = galleryService.getAllGalleries(XaltGalleryUtil.XALT_GALLERY_MACRO_KEY);
        int totalImages = galleryService.getTotalImages(XaltGalleryUtil.XALT_GALLERY_MACRO_KEY);

        log.debug("Total Images of all galleries: " + totalImages);

        progress.setStatus(ReScaleTaskStatus.RESCALING.getI18n());
        progress.setTotalObjects(totalImages);

        // The sub meter takes the whole weight of the parent progress and is sized by totalImages.
        // It is wrapped once in ReScaleProgress and shared by every transaction of this run.
        ProgressMeter reScaleProgressMeter = new SubProgressMeter(progress, 1f, totalImages);
        ReScaleProgress reScaleProgress = new ReScaleProgress(reScaleProgressMeter, totalImages);

        for (Gallery gallery : galleryList) {
            log.debug("Gallery: " + gallery.getName() + " PageId: " + gallery.getPageId());

            GallerySettings setting = galleryService.getGallerySettings(gallery.getName());
            // The scalingImages flag is set by GalleryScaleLongRunningTask while it works on a
            // gallery. Skipping here keeps two tasks from scaling the same gallery at once.
            if (setting.isScalingImages()) {
                log.debug("Scaling is already being done for: " + gallery.getName() + ". Proceeding to next one.");
                continue;
            }

            List<Picture> pictureList = gallery.getPictures();
            for (Picture picture : pictureList) {
                log.debug("Scaling image " + picture.getFileName() + " imageId: " + picture.getId() + " link: " + picture.getLinkDownload());
                // The result of execute is ignored. Only an exception stops the loop, and that
                // also skips the final completion update below.
                transactionTemplate.execute(() -> scaleImageTransaction.scaleGalleryTransaction(picture, gallery, pictureList, reScaleProgress));
            }
        }

        // The meter is set to 100 explicitly, however many pictures were actually processed, for
        // example when galleries were skipped.
        reScaleProgressMeter.setPercentage(100);
        reScaleProgressMeter.setStatus(ReScaleTaskStatus.COMPLETED.getI18n());
    }
}

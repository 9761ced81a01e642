/*
 * Handles image editing for galleries over REST. Two crop calls produce a cropped attachment and
 * return it as JSON. The first finds the latest version of the named attachment and crops it with
 * ImageScalerHelper using JSON crop data. The second hands an uploaded multipart image to
 * EditImageService. After a successful crop with a gallery name, each starts a long-running task
 * that rescales that image for the gallery. A third call starts a background rescale of a whole
 * gallery, and every call returns once its task has started.
 */
package de.drarovio.confluence.plugins.resources;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.api.multipart.FilePart;
import com.atlassian.plugins.rest.api.multipart.MultipartFormParam;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.gson.Gson;

import de.drarovio.confluence.plugins.api.GalleryImageScaleLongRunningTask;
import de.drarovio.confluence.plugins.api.GalleryScaleLongRunningTask;
import de.drarovio.confluence.plugins.model.CroppedImage;
import de.drarovio.confluence.plugins.model.ImageResponse;
import de.drarovio.confluence.plugins.service.EditImageService;
import de.drarovio.confluence.plugins.service.GalleryService;
import de.drarovio.confluence.plugins.transaction.ScaleImageTransaction;
import de.drarovio.confluence.plugins.util.ImageScalerHelper;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/scale-image")
public class XaltGalleryScaleImage {

    private final static Logger log = LoggerFactory.getLogger(XaltGalleryScaleImage.class);


    @ComponentImport
    private final PageManager pageManager;

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    @ComponentImport
    private final LongRunningTaskManager longRunningTaskManager;

    /**
     * Shared by the JSON crop call and by each per-image rescale task built in this class.
     */
    private final ImageScalerHelper imageScalerHelper;
    private final GalleryService galleryService;
    private final ScaleImageTransaction scaleImageTransaction;
    private final EditImageService editImageService;


    @Inject
    public XaltGalleryScaleImage(PageManager pageManager, ImageScalerHelper imageScalerHelper, GalleryService galleryService
            , TransactionTemplate transactionTemplate, ScaleImageTransaction scaleImageTransaction, LongRunningTaskManager longRunningTaskManager
    , EditImageService editImageService) {
        this.pageManager = pageManager;
        this.imageScalerHelper = imageScalerHelper;
        this.galleryService = galleryService;
        this.transactionTemplate = transactionTemplate;
        this.scaleImageTransaction = scaleImageTransaction;
        this.longRunningTaskManager = longRunningTaskManager;
        this.editImageService = editImageService;
    }


    @POST
    @Path("/crop")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response cropImage(CroppedImage croppedImage,
                              @QueryParam("attachmentName") String imageFileName,
                              @QueryParam("pageId") Long pageID,
                              @QueryParam("galleryName") String galleryName ) {
        

        AbstractPage page = pageManager.getAbstractPage(pageID);
        Attachment attachment = imageScalerHelper.getImage(imageFileName, page);

        // Cropping works from the attachment's latest version; a null lookup result short-circuits
        // to null here.
        Attachment latestAttachment = attachment != null ? (Attachment) attachment.getLatestVersion() : null;


        // No attachment, or a deleted latest version, answers 200 with an empty body rather than
        // an error, the same as a failed crop below.
        if (latestAttachment == null || latestAttachment.isDeleted())
            return Response.ok().build();

        Attachment croppedImageAttachment = imageScalerHelper.cropImage(croppedImage, latestAttachment, page);

        if (croppedImageAttachment != null) {

            // Only the attachment is filled in, and the other four fields stay null; Gson turns
            // the object into the string that becomes the JSON body.
            ImageResponse imageResponse = new ImageResponse(croppedImageAttachment, null, null, null, null);
            String strImageResponse = new Gson().toJson(imageResponse);

            // A rescale starts only for crops tied to a gallery; the task receives the page id,
            // gallery name and file name, and the response does not wait for it.
            if (!StringUtils.isBlank(galleryName)) {

                GalleryImageScaleLongRunningTask imageScaleTask = new GalleryImageScaleLongRunningTask(pageManager, transactionTemplate, imageScalerHelper, galleryService,
                        scaleImageTransaction, pageID, galleryName, imageFileName);
                longRunningTaskManager.startLongRunningTask(null, imageScaleTask);
            }

            return Response.ok(strImageResponse).build();
        }

        return Response.ok().build();
    }



    @POST
    @Path("/gallery")
    public Response scaleGalleryImages(@QueryParam("galleryName") String galleryName,
                                       @QueryParam("pageId") Long pageID) {

        // A blank gallery name answers 400 before any task is created.
        if (StringUtils.isBlank(galleryName)) {
            return Response.status(Status.BAD_REQUEST).build();
        }

        GalleryScaleLongRunningTask galleryScaleTask = new GalleryScaleLongRunningTask(transactionTemplate, galleryService,
                scaleImageTransaction, galleryName);
        // The whole gallery is rescaled in the background, so 200 means only that the task was
        // started, not that scaling succeeded.
        longRunningTaskManager.startLongRunningTask(null, galleryScaleTask);
        return Response.ok().build();

    }


    @POST
    @Path("/crop-v2")
    @Consumes("multipart/form-data")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cropVersion2(@QueryParam("attachmentName") String imageFileName,
                                 @QueryParam("pageId") Long pageId,
                                 @QueryParam("galleryName") String galleryName,
                                 @MultipartFormParam("croppedImage") FilePart croppedImage) {

        // A null result from the service gives 200 with an empty body, just as in the JSON crop
        // call.
        Attachment croppedImageAttachment = editImageService.cropImage(imageFileName, pageId, croppedImage);

        if (croppedImageAttachment != null) {
            // Perhaps creating a dedicated object would be best. For now reusing the existing object.
            ImageResponse imageResponse = new ImageResponse(croppedImageAttachment, null, null, null, null);
            String strImageResponse = new Gson().toJson(imageResponse);

            if (!StringUtils.isBlank(galleryName)) {

                // The same per-image rescale as in the JSON crop call, started only when a gallery
                // name is given.
                GalleryImageScaleLongRunningTask imageScaleTask = new GalleryImageScaleLongRunningTask(pageManager, transactionTemplate, imageScalerHelper, galleryService,
                        scaleImageTransaction, pageId, galleryName, imageFileName);
                longRunningTaskManager.startLongRunningTask(null, imageScaleTask);
            }

            return Response.ok(strImageResponse).build();
        }

        return Response.ok().build();

    }


}

/*
 * Finds the named attachment on the page through ImageScalerHelper and works on its latest
 * version. It swaps that version's content for the uploaded bytes by removing it and adding a new
 * attachment with the same file name, media type, version comment and creator, saved as a minor
 * edit. A missing page, attachment or upload, a deleted latest version or an IOException all end
 * in null rather than an exception.
 */
package de.drarovio.confluence.plugins.service;

import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.api.multipart.FilePart;

import de.drarovio.confluence.plugins.util.ImageScalerHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores an image that the browser has already cropped as the new content of its attachment.
 */
@Named
public class EditImageService {
    private static final Logger log = LoggerFactory.getLogger(EditImageService.class);

    @ComponentImport
    private final PageManager pageManager;
    @ComponentImport
    private final AttachmentManager attachmentManager;
    private final ImageScalerHelper imageScalerHelper;

    @Inject
    public EditImageService(PageManager pageManager, AttachmentManager attachmentManager, ImageScalerHelper imageScalerHelper) {
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.imageScalerHelper = imageScalerHelper;
    }

    /**
     * Replaces the page's attachment of that name with the uploaded image, under the same file
     * name. Returns the stored attachment, or null when there is no such attachment or the upload
     * can't be read or saved.
     */
    public Attachment cropImage(String imageFileName, Long pageId, FilePart croppedImage) {
        AbstractPage page = pageManager.getAbstractPage(pageId);
        Attachment attachment = page != null ? imageScalerHelper.getImage(imageFileName, page) : null;
        // The checks and the removal act on the newest version, whichever version the lookup
        // returned.
        Attachment latestAttachment = attachment != null ? (Attachment) attachment.getLatestVersion() : null;
        if (latestAttachment == null || latestAttachment.isDeleted() || croppedImage == null) {
            return null;
        }

        try (InputStream upload = croppedImage.getInputStream()) {
            // The whole upload is read before anything is removed, so an unreadable upload leaves
            // the old attachment in place. Reading it first also gives the byte count for the new
            // attachment's size.
            byte[] image = IOUtils.toByteArray(upload);
            // The old attachment goes first; the new one then takes its file name on the page.
            attachmentManager.removeAttachmentWithoutNotifications(latestAttachment);
            Attachment croppedAttachment = new Attachment(latestAttachment.getFileName(), latestAttachment.getMediaType(), image.length, latestAttachment.getVersionComment());
            croppedAttachment.setCreator(latestAttachment.getCreator());
            // The copy is dated now, while the creator is carried over from the replaced version.
            croppedAttachment.setLastModificationDate(new Date());
            page.addAttachment(croppedAttachment);
            // Saved from a fresh stream over the buffered bytes, since the upload stream has
            // already been read to its end.
            attachmentManager.saveAttachment(croppedAttachment, null, new ByteArrayInputStream(image), DefaultSaveContext.MINOR_EDIT);
            return croppedAttachment;
        } catch (IOException e) {
            log.error("Could not store cropped image " + imageFileName, e);
            return null;
        }
    }
}

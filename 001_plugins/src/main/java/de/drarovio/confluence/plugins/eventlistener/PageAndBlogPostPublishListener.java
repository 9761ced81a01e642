/*
 * Reacts to page and blog post create and update events by finding gallery macros in the saved
 * body and moving each referenced gallery onto that content. It registers itself with the event
 * publisher once Spring has set its properties, and unregisters on destroy. For each gallery
 * macro, it loads the gallery named by the macro and leaves it alone if another live, published
 * page owns it. Otherwise it points the gallery's page id, its pictures' content ids and the
 * attachment id in their links to this content, then saves the gallery. It starts a
 * GalleryScaleLongRunningTask when the settings show the gallery neither scaled nor being scaled.
 */
package de.drarovio.confluence.plugins.eventlistener;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.drarovio.confluence.plugins.api.GalleryScaleLongRunningTask;
import de.drarovio.confluence.plugins.model.Gallery;
import de.drarovio.confluence.plugins.model.GallerySettings;
import de.drarovio.confluence.plugins.model.Picture;
import de.drarovio.confluence.plugins.service.GalleryService;
import de.drarovio.confluence.plugins.transaction.ScaleImageTransaction;
import de.drarovio.confluence.plugins.util.XaltGalleryUtil;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;

@Named
public class PageAndBlogPostPublishListener implements DisposableBean, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(PageAndBlogPostPublishListener.class);

    @ComponentImport
    private final EventPublisher eventPublisher;
    /**
     * This field is set through a setter rather than the constructor, so it is not final. Events
     * are ignored while it is still null.
     */
    @ComponentImport
    private XhtmlContent xhtmlContent;
    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    @ComponentImport
    private final LongRunningTaskManager longRunningTaskManager;
    private final ContentEntityManager contentEntityManager;
    private final ScaleImageTransaction scaleImageTransaction;
    private final GalleryService galleryService;
    /**
     * Captures "attachments/", the digits after it, and the next slash. Replacing with groups 1
     * and 3 around a new id swaps only the digits. For example,
     * "/download/attachments/123/pic.png" with id 456 becomes "/download/attachments/456/pic.png".
     * The digit group may be empty, so "attachments//x" becomes "attachments/456/x".
     */
    private static Pattern attachmentLinkPattern = Pattern.compile("(attachments\\/)([0-9]*)(\\/)");

    @Inject
    public void setXhtmlContent(XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    @Inject
    public PageAndBlogPostPublishListener(
            EventPublisher eventPublisher,
            TransactionTemplate transactionTemplate,
            LongRunningTaskManager longRunningTaskManager,
            ScaleImageTransaction scaleImageTransaction,
            @ComponentImport @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
            GalleryService galleryService) {

        this.eventPublisher = eventPublisher;
        this.transactionTemplate = transactionTemplate;
        this.longRunningTaskManager = longRunningTaskManager;
        this.scaleImageTransaction = scaleImageTransaction;
        this.contentEntityManager = contentEntityManager;
        this.galleryService = galleryService;
    }

    @EventListener
    public void pageUpdateEvent(PageUpdateEvent event) {
        // A null event, or one that arrives before the XhtmlContent setter has run, is dropped
        // without any work.
        if (event == null || xhtmlContent == null) {
            return;
        }
        this.updateGalleryIdFromDraft(event.getContent());
    }

    @EventListener
    public void pageCreateEvent(PageCreateEvent event) {
        if (event == null || xhtmlContent == null) {
            return;
        }
        this.updateGalleryIdFromDraft(event.getContent());
    }

    @EventListener
    public void blogPostUpdateEvent(BlogPostUpdateEvent event) {
        if (event == null || xhtmlContent == null) {
            return;
        }
        this.updateGalleryIdFromDraft(event.getContent());
    }

    @EventListener
    public void blogPostCreateEvent(BlogPostCreateEvent event) {
        if (event == null || xhtmlContent == null) {
            return;
        }

        this.updateGalleryIdFromDraft(event.getContent());
    }

    /**
     * The body is parsed as stored XHTML, and the callback runs once per macro definition. Only
     * macros named XALT_GALLERY_MACRO_NAME are handled. A gallery referenced twice in one body is
     * processed twice.
     */
    private void updateGalleryIdFromDraft(final ContentEntityObject contentEntityObject) {
        try {
            this.xhtmlContent.handleMacroDefinitions(contentEntityObject.getBodyAsString(), new DefaultConversionContext(new RenderContext()), macroDefinition -> {
                if (XaltGalleryUtil.XALT_GALLERY_MACRO_NAME.equals(macroDefinition.getName())) {
                    Map<String, String> params = macroDefinition.getParameters();
                    // The macro's "galleryName" parameter serves as the key both for the gallery
                    // lookup and for its settings.
                    String galleryId = params.get("galleryName");
                    String pageId = contentEntityObject.getIdAsString();

                    Gallery gallery = this.galleryService.getGallery(XaltGalleryUtil.XALT_GALLERY_MACRO_KEY, galleryId);

                    if (gallery == null) {
                        log.error(String.format("no gallery was found with galleryId (%s) from pageId (%s)",
                                galleryId, pageId));

                        return;
                    }

                    // Leave the gallery alone while it still belongs to another existing, published page
                    String currentGalleryPageId = gallery.getPageId();
                    // The gallery's stored page id must be numeric text, because Long.valueOf
                    // throws on anything else.
                    ContentEntityObject currentGalleryPageIdCeo = contentEntityManager.getById(Long.valueOf(currentGalleryPageId));
                    // The gallery is moved only when its current owner is missing, deleted or
                    // still a draft, or is this same content. For example, a gallery saved while
                    // editing a draft carries the draft's id. When the page is published as 456,
                    // the draft entity reports isDraft, so the gallery is moved to 456.
                    if (currentGalleryPageIdCeo != null && !currentGalleryPageIdCeo.isDeleted() && !currentGalleryPageIdCeo.isDraft() &&
                            !currentGalleryPageIdCeo.getIdAsString().equals(pageId)) {
                        log.debug("Gallery is still referenced to an existing page. Will not update gallery content Ids");
                        return;
                    }

                    // The settings are read before the gallery is saved, so checkAndScaleImages
                    // decides on the state as it was before this update.
                    GallerySettings settings = this.galleryService.getGallerySettings(galleryId);
                    gallery.setPageId(pageId);
                    gallery.setSavedFromDraft(false);
                    // The map changes each Picture in place and returns the same object, so the
                    // collected list holds the original pictures with new links.
                    List<Picture> pictures = gallery.getPictures().stream().map(picture -> {
                        String newLink = updateImageLinkUrl(picture.getLinkDownload(), pageId);
                        String newScaledImageUrl = updateImageLinkUrl(picture.getScaledImageURL(), pageId);
                        String newScaled2xImageUrl = updateImageLinkUrl(picture.getScaled2xImageURL(), pageId);
                        picture.setLinkDownload(newLink);
                        picture.setScaledImageURL(newScaledImageUrl);
                        picture.setScaled2xImageURL(newScaled2xImageUrl);
                        picture.setContentId(pageId);
                        return picture;
                    }).collect(Collectors.toList());
                    gallery.setPictures(pictures);

                    // A failed save is only logged, and scaling is still considered afterwards
                    // with the in-memory gallery.
                    try {
                        this.galleryService.updateGallery(gallery, XaltGalleryUtil.XALT_GALLERY_MACRO_KEY, galleryId);
                    } catch (Exception e) {
                        log.error("Error saving Gallery");
                        log.error(e.getMessage());
                    }
                    this.checkAndScaleImages(contentEntityObject, galleryId, gallery, settings);
                }
            });
        } catch (XhtmlException ex) {
            log.error("Error while indexing instances of your-macro on page/blogpost " + contentEntityObject.getIdAsString(),
                    ex);
        }
    }

    private void checkAndScaleImages(ContentEntityObject contentEntityObject, String galleryId, Gallery gallery, GallerySettings settings) {
        // A task starts only when the gallery is neither scaled nor already being scaled. This
        // guards against starting a second task for the same gallery on repeated saves.
        if (!settings.isImagesScaled() && !settings.isScalingImages()) {
            log.debug("Gallery is not yet scaled. Attempting to re-scale gallery images.");
            GalleryScaleLongRunningTask galleryScaleTask = new GalleryScaleLongRunningTask(transactionTemplate, galleryService, scaleImageTransaction,
                    galleryId, contentEntityObject, gallery, settings);
            // The loaded gallery and settings are handed over so the task skips its own lookup.
            // This content entity is passed so each picture is scaled against it.
            this.longRunningTaskManager.startLongRunningTask(null, galleryScaleTask);
        }
    }


    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    /**
     * Null or empty input gives an empty string rather than null. A link without the attachments
     * pattern comes back unchanged, and only the first match is rewritten.
     */
    private String updateImageLinkUrl(String oldValue, String newValue) {
        if (!StringUtils.isEmpty(oldValue)) {
            log.debug("update content id of link {} with {}", oldValue, newValue);
            return attachmentLinkPattern.matcher(oldValue)
                    .replaceFirst("$1" + newValue + "$3");
        }
        return "";
    }
}

/*
 * Builds resized copies of page image attachments for the gallery, and replaces an attachment with
 * a cropped version. A request resolves the page and the named attachment and picks a target box
 * from the requested dimensions. scaleImage then decodes the original only when a half or quarter
 * copy is missing, deleted or stale. setScaledImage finds or regenerates the copy for that box and
 * for its double-size partner, labels it and returns its download path. Scaled copies are hidden
 * attachments on the same page. Their title and version comment are derived from the original, so
 * lookup and staleness checks depend on both formats staying in step.
 */
package de.drarovio.confluence.plugins.util;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.drarovio.confluence.plugins.model.CroppedImage;
import de.drarovio.confluence.plugins.model.ImageResponse;

import java.awt.Rectangle;
import java.awt.color.CMMException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.NoSuchElementException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@Named
public class ImageScalerHelper
{
    private static final Logger log = LoggerFactory.getLogger(ImageScalerHelper.class);
    @ComponentImport
    private final AttachmentManager    attachmentManager;
    @ComponentImport
    private final LabelManager         labelManager;
    @ComponentImport
    private final BootstrapManager     bootstrapManager;
    private final ImageScaler          imageScaler;
    private final ContentEntityManager contentEntityManager;

    /**
     * The content entity manager is selected by the qualifier contentEntityManager.
     */
    @Inject
    public ImageScalerHelper(AttachmentManager attachmentManager, ImageScaler imageScaler, LabelManager labelManager, BootstrapManager bootstrapManager, @ComponentImport @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager)
    {
        this.attachmentManager = attachmentManager;
        this.imageScaler = imageScaler;
        this.labelManager = labelManager;
        this.bootstrapManager = bootstrapManager;
        this.contentEntityManager = contentEntityManager;
    }

    /**
     * Loads the page by id and delegates. A null entity yields a null response, which is only
     * logged.
     */
    public ImageResponse prepScaleImage(final Long pageID, final String imageFileName, int galleryWidth, int galleryHeight)
    {
        log.debug("Getting content entity of page: " + pageID);
        ContentEntityObject ceo = contentEntityManager.getById(pageID);
        return getImageResponse(pageID, imageFileName, galleryWidth, galleryHeight, ceo);
    }

	/**
	 * Same as the id overload, but for an entity already in hand; the id is read from it only for
	 * logging.
	 */
	public ImageResponse prepScaleImage(final ContentEntityObject ceo, final String imageFileName, int galleryWidth, int galleryHeight)
	{
		Long pageID = ceo.getId();
		log.debug("Getting content entity of page: " + pageID);
		return getImageResponse(pageID, imageFileName, galleryWidth, galleryHeight, ceo);
	}

	/**
	 * Returns null when the page is null, when no attachment matches the name, or when the latest
	 * version of the match is deleted. The match is swapped for its latest version before scaling.
	 */
	private ImageResponse getImageResponse(Long pageID, String imageFileName, int galleryWidth, int galleryHeight, ContentEntityObject ceo)
	{
		ImageResponse scaledImage = null;
		if (ceo != null)
		{
			Attachment attachment = getImage(imageFileName, ceo);
			Attachment latestAttachment = attachment != null ? (Attachment) attachment.getLatestVersion() : null;
			XaltGalleryImageSize targetSize = getTargetScaleSize(galleryWidth, galleryHeight);
			if (latestAttachment != null && !latestAttachment.isDeleted())
			{
				scaledImage = scaleImage(latestAttachment, ceo, targetSize);
			}
		}
		else
		{
			log.debug("Unable to get ContentEntity: " + pageID);
		}
		return scaledImage;
	}

    /**
     * Matches the requested dimensions, as a "WxH" string, against five boxes, so only exact pairs
     * match. 900 by 600 gives "900x600", which is HALF. 800 by 600, any thumbnail size or any 2X
     * size falls through to QUARTER.
     */
    public XaltGalleryImageSize getTargetScaleSize(int width, int height)
    {
        String scaleName = width + "x" + height;
        if (XaltGalleryImageSize.FULL.getScaleName().equals(scaleName))
        {
            return XaltGalleryImageSize.FULL;
        }
        else if (XaltGalleryImageSize.HALF.getScaleName().equals(scaleName))
        {
            return XaltGalleryImageSize.HALF;
        }
        else if (XaltGalleryImageSize.FULL_PORTRAIT.getScaleName().equals(scaleName))
        {
            return XaltGalleryImageSize.FULL_PORTRAIT;
        }
        else if (XaltGalleryImageSize.HALF_PORTRAIT.getScaleName().equals(scaleName))
        {
            return XaltGalleryImageSize.HALF_PORTRAIT;
        }
        else if (XaltGalleryImageSize.QUARTER_PORTRAIT.getScaleName().equals(scaleName))
        {
            return XaltGalleryImageSize.QUARTER_PORTRAIT;
        }
        else return XaltGalleryImageSize.QUARTER;
    }

    /**
     * Replaces the attachment with a cropped copy under the same file name. Negative X or Y is
     * clamped to 0, and fractions are truncated by intValue. Null is returned when the image can't
     * be read, written or saved, and read errors are logged. Because removal comes after the
     * cropped copy is stored, a failure leaves the attachment in place.
     */
    public Attachment cropImage(final CroppedImage croppedImage, Attachment imageAttachment, AbstractPage page)
    {
        BufferedImage image = null;
        try (InputStream imageStream = attachmentManager.getAttachmentData(imageAttachment);
             ImageInputStream input = ImageIO.createImageInputStream(imageStream))
        {
            // next() throws NoSuchElementException when no reader recognises the data, and the
            // catch below turns that into a null result.
            ImageReader reader = ImageIO.getImageReaders(input).next();
            reader.setInput(input);
            ImageReadParam param = reader.getDefaultReadParam();
            // The clamp writes back into the caller's CroppedImage, so the caller sees the
            // adjusted origin afterwards.
            if (croppedImage.getX().intValue() < 0)
            {
                croppedImage.setX(0.0);
            }
            if (croppedImage.getY().intValue() < 0)
            {
                croppedImage.setY(0.0);
            }
            // Only the origin is clamped, and all four values are truncated. For example, X 10.7,
            // Y -3, width 200.9 and height 100 read the rectangle at (10, 0) sized 200 by 100.
            param.setSourceRegion(new Rectangle(croppedImage.getX().intValue(), croppedImage.getY().intValue(), croppedImage.getWidth().intValue(), croppedImage.getHeight().intValue()));
            image = reader.read(0, param);
            reader.dispose();

            // The cropped copy is stored on the given page under the original file name rather
            // than a scaled title. It gets the same HIDDEN property as scaled copies but no
            // gallery label.
            Attachment croppedAttachment = processCroppedImage(page, image, imageAttachment);
            // Removal must come after the cropped copy is stored, because the read uses the
            // attachment's data and a failed write or save must leave the original in place.
            if (croppedAttachment != null)
            {
                attachmentManager.removeAttachmentWithoutNotifications(imageAttachment);
            }
            return croppedAttachment;
        }
        catch (CMMException | IllegalArgumentException | IOException | NoSuchElementException e)
        {
            log.error("Could not crop image");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes the original only when isScalingNeeded reports a stale copy. Otherwise image stays
     * null and width and height stay 0, so the existing copies' paths are returned without
     * dimensions. A load failure returns a response holding just the attachment.
     */
    public ImageResponse scaleImage(Attachment imageAttachment, ContentEntityObject ceo, XaltGalleryImageSize targetSize)
    {
        BufferedImage image = null;
        if (isScalingNeeded(imageAttachment, ceo))
        {
            try
            {
                // Two separate streams are opened over the same data, one for pixels and one
                // passed as the metadata stream.
                InputStream imageStream = attachmentManager.getAttachmentData(imageAttachment);
                InputStream metaDataImageStream = attachmentManager.getAttachmentData(imageAttachment);
                image = imageScaler.loadFromStream(imageStream,metaDataImageStream);
            }
            catch (CMMException | IllegalArgumentException | IOException e)
            {
                log.warn("Image could not be loaded, image will not be scaled.", e);
                return new ImageResponse(imageAttachment, null, null, null, null);
            }
        }

        Integer width = 0;
        Integer height =0;    
        if (image != null)
        {
        	width = image.getWidth();
        	height = image.getHeight();
            // Square images count as portrait. The target's width and height are swapped and
            // re-resolved, so HALF 900x600 becomes "600x900", which is HALF_PORTRAIT. A portrait
            // target swaps back the same way, and QUARTER_PORTRAIT becomes QUARTER. This only
            // happens when the image was decoded here.
            if (!isLandscapeImage(image.getWidth(), image.getHeight()))
            {
                log.debug("The image is a portrait, will proceed to scaling with bigger height: " + targetSize.getHeight() + "x" + targetSize.getWidth());
                targetSize = getTargetScaleSize(targetSize.getHeight(), targetSize.getWidth());
            }
        }
        // The 2X copy is derived from the possibly swapped target, so HALF_PORTRAIT gives
        // HALF_PORTRAIT_2X.
        String path = setScaledImage(imageAttachment, image, ceo, targetSize);
        String path2x = setScaledImage(imageAttachment, image, ceo, targetSize.get2X());
        // Dimensions are reported only when the image was decoded here. Paths are reported only
        // when the main path is non-blank, and in that case path2x is passed even if its own
        // lookup gave an empty string.
        if (width > 0 && height > 0)
        {
            if (!StringUtils.isBlank(path))
            {
                return new ImageResponse(imageAttachment, path, path2x, width, height);
            }
            return new ImageResponse(imageAttachment, null, null, width, height);
        }
        else
        {
            if (!StringUtils.isBlank(path))
            {
                return new ImageResponse(imageAttachment, path, path2x, null, null);
            }
            return new ImageResponse(imageAttachment, null, null, null, null);
        }
    }

    /**
     * With a decoded image, a missing copy is created, and a deleted or stale one is removed and
     * recreated under the same title. With a null image, the existing copy is only looked up, and
     * a missing one gives an empty path. If processImage falls back to the original, the label and
     * path steps both skip it, unless the original's own name contains "scaled gallery image".
     */
    public String setScaledImage(Attachment imageAttachment, BufferedImage image, ContentEntityObject ceo, XaltGalleryImageSize size)
    {
        Attachment scaledImageAttachment = ceo.getAttachmentNamed(getScaledImageTitle(imageAttachment.getFileName(), size, imageAttachment.getFileExtension()));
        if (image != null)
        {
            if (scaledImageAttachment == null)
            {
                log.debug("No scaled image yet. Scaling the image:" + imageAttachment.getFileName());
                scaledImageAttachment = processImage(ceo, image, imageAttachment, size);
            }
            else if (scaledImageAttachment.isDeleted() || !scaledImageVersionExists(scaledImageAttachment, imageAttachment))
            {
                log.debug("Scaled image was deleted. Scaling the image." + imageAttachment.getFileName());
                attachmentManager.removeAttachmentWithoutNotifications(scaledImageAttachment);
                scaledImageAttachment = processImage(ceo, image, imageAttachment, size);
            }
        }
        addXaltGalleryLabel(scaledImageAttachment);
        return getScaledImageDownloadPath(scaledImageAttachment);
    }

    /**
     * The extension serves as the ImageIO format name. On a write failure, null is returned.
     */
    private Attachment processCroppedImage(ContentEntityObject ceo, BufferedImage image, Attachment originalImageAttachment)
    {
        ByteArrayOutputStream croppedOutputStream = new ByteArrayOutputStream();
        try
        {
            if (!ImageIO.write(image, originalImageAttachment.getFileExtension(), croppedOutputStream))
            {
                return null;
            }
        }
        catch (IOException e)
        {
            return null;
        }
        return createAttachment(croppedOutputStream, originalImageAttachment.getFileName(), ceo, originalImageAttachment);
    }

    /**
     * Processes the original image.
     * @param ceo
     * @param image
     *            the BufferedImage of original image
     * @param originalImageAttachment
     *            the original image
     * @param size
     *            the XaltGallerySize
     * @return the scaled image attachment
     */
    private Attachment processImage(ContentEntityObject ceo, BufferedImage image, Attachment originalImageAttachment, XaltGalleryImageSize size)
    {
        ByteArrayOutputStream scaledOutputStream;
        try
        {
            scaledOutputStream = imageScaler.scale(image, size, originalImageAttachment.getFileExtension());
        }
        catch (IOException e)
        {
            return originalImageAttachment;
        }

        // A scaling IOException or a null stream from the scaler both fall back to the original
        // attachment instead of null.
        return scaledOutputStream == null ? originalImageAttachment
                : createAttachment(scaledOutputStream, getScaledImageTitle(originalImageAttachment.getFileName(), size, originalImageAttachment.getFileExtension()), ceo, originalImageAttachment);
    }

    /**
     * Builds the new attachment from the buffered bytes, copying the original's media type and
     * creator. Its version comment is derived from the original, and scaledImageVersionExists
     * compares against that comment, so cropped copies carry it too. The attachment is added to
     * the page before saving, and a failed save returns null.
     */
    private Attachment createAttachment(ByteArrayOutputStream imageOutputStream, String attachmentName, ContentEntityObject ceo, Attachment originalAttachment)
    {
        InputStream scaledImageInputStream = new ByteArrayInputStream(imageOutputStream.toByteArray());

        Attachment scaledImageAttachment = new Attachment(attachmentName, originalAttachment.getMediaType(), imageOutputStream.size(), getCustomVersionCommentForAttachment(originalAttachment));
        scaledImageAttachment.setLastModificationDate(new Date());
        scaledImageAttachment.setCreator(originalAttachment.getCreator());
        scaledImageAttachment.setTitle(attachmentName);
        scaledImageAttachment.getProperties().setLongProperty("HIDDEN", 1L); // hides the attachment from the end user
        scaledImageAttachment.setMinorEdit(true);
        ceo.addAttachment(scaledImageAttachment);

        try
        {
            log.debug("Attempting to save scaled attachment: " + attachmentName);
            attachmentManager.saveAttachment(scaledImageAttachment, null, scaledImageInputStream, DefaultSaveContext.MINOR_EDIT);
        }
        catch (IOException e)
        {
            log.warn("Scaled attachment: " + attachmentName + " could not be saved", e);
            return null;
        }

        return scaledImageAttachment;
    }

    /**
     * This method adds a label for scaled image, so that thumbnails of vanilla gallery image macro and xalt-advanced-gallery-macro can get differentiated
     * @param scaledImageAttachment scaled image attachment
     */
    private void addXaltGalleryLabel(Attachment scaledImageAttachment)
    {
        // Only attachments whose name contains the scaled-title marker are labelled. The
        // display-title check keeps the "xalt-gallery-scale" label, which
        // XaltGalleryUtil.isXaltGalleryImageScaled looks for, from being added twice.
        if (scaledImageAttachment != null && scaledImageAttachment.getFileName().contains("scaled gallery image"))
        {
            boolean xaltGalleryLabelExists = scaledImageAttachment.getLabels().stream().anyMatch(label -> label.getDisplayTitle().equals(XaltGalleryUtil.XALT_GALLERY_MACRO_NAME + "-scale"));
            if (!xaltGalleryLabelExists)
            {
                labelManager.addLabel(scaledImageAttachment, new Label(XaltGalleryUtil.XALT_GALLERY_MACRO_NAME + "-scale"));
            }
        }
    }

    /**
     * Prefers the first non-deleted attachment on the page whose file name matches, ignoring case.
     * Otherwise the name is treated as a download path and looked up through the attachment
     * manager; null is returned when neither matches.
     */
    public Attachment getImage(String imageFilename, ContentEntityObject ceo)
    {
        Attachment attachment = getExistingImage(imageFilename, ceo);
        return attachment != null ? attachment : attachmentManager.findAttachmentForDownloadPath(imageFilename).orElse(null);
    }

    private Attachment getExistingImage(String imageFileName, ContentEntityObject ceo)
    {
        return ceo.getAttachments().stream().filter(attachment -> !attachment.isDeleted() && attachment.getFileName().equalsIgnoreCase(imageFileName)).findFirst().orElse(null);
    }

    /**
     * True when any of the four half and quarter copies, landscape or portrait, needs
     * regenerating. The full-size and 2X copies are not checked, so one of them missing alone does
     * not trigger a decode.
     */
    private boolean isScalingNeeded(Attachment imageAttachment, ContentEntityObject ceo)
    {
        return isScalingNeeded(imageAttachment, ceo.getAttachmentNamed(getScaledImageTitle(imageAttachment.getFileName(), XaltGalleryImageSize.HALF, imageAttachment.getFileExtension())))
                || isScalingNeeded(imageAttachment, ceo.getAttachmentNamed(getScaledImageTitle(imageAttachment.getFileName(), XaltGalleryImageSize.QUARTER, imageAttachment.getFileExtension())))
                || isScalingNeeded(imageAttachment, ceo.getAttachmentNamed(getScaledImageTitle(imageAttachment.getFileName(), XaltGalleryImageSize.HALF_PORTRAIT, imageAttachment.getFileExtension())))
                || isScalingNeeded(imageAttachment, ceo.getAttachmentNamed(getScaledImageTitle(imageAttachment.getFileName(), XaltGalleryImageSize.QUARTER_PORTRAIT, imageAttachment.getFileExtension())));
    }

    /**
     * A copy needs regenerating when it is absent, deleted, or its version comment no longer
     * matches the original.
     */
    private boolean isScalingNeeded(Attachment imageAttachment, Attachment scaledImage)
    {
        return scaledImage == null || scaledImage.isDeleted() || !scaledImageVersionExists(scaledImage, imageAttachment);
    }

    /**
     * The comment embeds the original's name and byte size, so a replaced original of a different
     * size makes the copy stale, while one of identical size does not. For example, photo.jpg of
     * 2048 bytes expects "scaled gallery image from photo.jpg (2048 bytes) for XALT Advanced
     * Gallery macro".
     */
    boolean scaledImageVersionExists(Attachment scaledImage, Attachment originalImage)
    {
        return scaledImage.getVersionComment().equals(getCustomVersionCommentForAttachment(originalImage));
    }

    private String getCustomVersionCommentForAttachment(Attachment attachment)
    {
        return "scaled gallery image from " + attachment.getFileName() + " (" + attachment.getFileSize() + " bytes) for XALT Advanced Gallery macro";
    }

    /**
     * For example, photo.jpg, HALF and jpg give "photo.jpg scaled gallery image (half-size).jpg".
     * The phrase "scaled gallery image" is the marker that the label and path methods test for.
     */
    private String getScaledImageTitle(String imageFileName, XaltGalleryImageSize size, String fileExtension)
    {
        return imageFileName + " scaled gallery image (" + size.getName() + ")." + fileExtension;
    }

    /**
     * Prefixes the web app context path. An empty string, not null, signals that there is no
     * scaled copy, which scaleImage tests with isBlank.
     */
    private String getScaledImageDownloadPath(Attachment attachment)
    {
        if (attachment != null && attachment.getFileName().contains("scaled gallery image"))
        {
            return bootstrapManager.getWebAppContextPath() + attachment.getDownloadPath();
        }
        return "";
    }

    private boolean isLandscapeImage(Integer width, Integer height)
    {
        if (width > height)
        {
            return true;
        }
        return false;
    }
}

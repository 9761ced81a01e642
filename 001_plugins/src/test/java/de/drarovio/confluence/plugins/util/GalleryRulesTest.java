/*
 * Checks the gallery's size lookups, target-size choice and 2X twins, when ImageScaler writes a
 * copy and at what size, how a scaled attachment is recognised, and how both long-running scale
 * tasks end after a failing step. The last two tests build GalleryService, ImageScalerHelper and
 * ScaleImageTransaction on the stub host's HostServices and HostContent, so the tasks and the
 * assertions share one in-memory store.
 */
package de.drarovio.confluence.plugins.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;

import de.drarovio.confluence.plugins.api.GalleryImageScaleLongRunningTask;
import de.drarovio.confluence.plugins.api.GalleryScaleLongRunningTask;
import de.drarovio.confluence.plugins.model.Gallery;
import de.drarovio.confluence.plugins.model.GallerySettings;
import de.drarovio.confluence.plugins.model.Picture;
import de.drarovio.confluence.plugins.service.GalleryService;
import de.drarovio.confluence.plugins.transaction.ScaleImageTransaction;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import stubs.host.HostClient;
import stubs.host.HostContent;
import stubs.host.HostServices;

/**
 * The rules that the gallery's jobs rest on.
 */
class GalleryRulesTest {

    @Test
    void gallerySizeIsFoundByNameOrExactDimensions() {
        assertEquals(GallerySize.MEDIUM, GallerySize.getSizeByDimensions("900x600"));
        // The separator is matched exactly: an upper-case X finds no size, so dimension strings
        // must use a lower-case x.
        assertNull(GallerySize.getSizeByDimensions("900X600"));
        assertEquals(GallerySize.LARGE, GallerySize.getSizeByName("large"));
        // Name lookup accepts the lower-case name but not a dimension string, so neither lookup
        // falls back on the other.
        assertNull(GallerySize.getSizeByName("1200x900"));

        // A named size wins over given sides: the width of 1 becomes 600 and the height is filled
        // as 300.
        Gallery named = new Gallery();
        named.setGallerySize("small");
        named.setGalleryWidth("1");
        XaltGalleryUtil.checkAndSetGallerySize(named);
        assertEquals("600", named.getGalleryWidth());
        assertEquals("300", named.getGalleryHeight());

        // With no size name, the exact dimensions 1200 by 900 set the size name, stored in upper
        // case as LARGE.
        Gallery measured = new Gallery();
        measured.setGalleryWidth("1200");
        measured.setGalleryHeight("900");
        XaltGalleryUtil.checkAndSetGallerySize(measured);
        assertEquals("LARGE", measured.getGallerySize());
    }

    @Test
    void targetSizeAndItsTwinAreLookedUpByTheirSides() {
        // All five collaborators are null, which shows that choosing a target size touches none of
        // them.
        ImageScalerHelper helper = new ImageScalerHelper(null, null, null, null, null);
        // Swapping the sides picks the portrait variant: 900 by 600 is HALF and 600 by 900 is
        // HALF_PORTRAIT, while 800 by 600 falls to QUARTER.
        assertEquals(XaltGalleryImageSize.HALF, helper.getTargetScaleSize(900, 600));
        assertEquals(XaltGalleryImageSize.HALF_PORTRAIT, helper.getTargetScaleSize(600, 900));
        assertEquals(XaltGalleryImageSize.QUARTER, helper.getTargetScaleSize(800, 600));

        assertEquals(XaltGalleryImageSize.HALF_2X, XaltGalleryImageSize.HALF.get2X());
        assertEquals(XaltGalleryImageSize.FULL_PORTRAIT_2X, XaltGalleryImageSize.FULL_PORTRAIT.get2X());
        assertEquals(XaltGalleryImageSize.QUARTER_2X, XaltGalleryImageSize.QUARTER.get2X());
        // THUMBNAIL has no twin of its own and shares QUARTER_2X with QUARTER.
        assertEquals(XaltGalleryImageSize.QUARTER_2X, XaltGalleryImageSize.THUMBNAIL.get2X());
    }

    @Test
    void scalerCopiesOnlyImagesThatExceedASideAndKeepsTheirAspect() throws Exception {
        ImageScaler scaler = new ImageScaler();
        // An image already at 900 by 600 does not exceed HALF, so scale gives null instead of a
        // copy.
        assertNull(scaler.scale(new BufferedImage(900, 600, BufferedImage.TYPE_INT_RGB), XaltGalleryImageSize.HALF, "png"));

        // 1000 by 500 exceeds the 900 width; scaling by 900/1000 gives 900 by 450, keeping the 2
        // to 1 aspect.
        byte[] scaled = scaler.scale(new BufferedImage(1000, 500, BufferedImage.TYPE_INT_RGB), XaltGalleryImageSize.HALF, "jpg").toByteArray();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(scaled));
        assertEquals(900, image.getWidth());
        assertEquals(450, image.getHeight());

        // JPEG has no writer for an image with alpha.
        assertThrows(IIOException.class, () -> scaler.scale(new BufferedImage(1000, 500, BufferedImage.TYPE_INT_ARGB), XaltGalleryImageSize.HALF, "jpg"));
    }

    @Test
    void scaledImagesAreKnownByTheirLabel() {
        // The file name alone does not mark a scaled copy; only the xalt-gallery-thumbnail label
        // does, and a null attachment counts as not scaled.
        Attachment copy = new Attachment("a.png scaled gallery image (half-size).png", "image/png", 1, "");
        assertFalse(XaltGalleryUtil.isXaltGalleryImageScaled(copy));
        assertFalse(XaltGalleryUtil.isXaltGalleryImageScaled(null));
        copy.getLabels().add(new Label("xalt-gallery-thumbnail"));
        assertTrue(XaltGalleryUtil.isXaltGalleryImageScaled(copy));
    }

    @Test
    void scaleTaskClearsScalingImagesAfterAFailure() throws Exception {
        HostServices services = new HostServices();
        HostContent content = new HostContent();
        GalleryService galleryService = new GalleryService(services);
        // The page id is no-page and the one picture has no file name, so the task meets a failing
        // step.
        Gallery gallery = new Gallery("broken", null, "slideshow", "900", "600", null, null, "no-page", new ArrayList<>(), false, false, "MEDIUM");
        gallery.getPictures().add(new Picture());
        galleryService.saveGalleryWithSettings(gallery, new GallerySettings(), XaltGalleryUtil.XALT_GALLERY_MACRO_KEY, "broken");
        ImageScalerHelper helper = new ImageScalerHelper(content, new ImageScaler(), content, services, content);

        // run must return normally; afterwards neither the scaling flag nor the scaled flag may be
        // left set.
        new GalleryScaleLongRunningTask(services, galleryService, new ScaleImageTransaction(helper, galleryService, content), "broken").run();

        GallerySettings settings = galleryService.getGallerySettings("broken");
        assertFalse(settings.isScalingImages());
        assertFalse(settings.isImagesScaled());
    }

    @Test
    void imageScaleTaskFailsWhenTheGalleryCanNotBeSaved() throws Exception {
        // The flag stays false while the setup saves the gallery and is set just before the task,
        // so only the task's own writes throw.
        AtomicBoolean full = new AtomicBoolean();
        HostServices services = new HostServices() {
            @Override
            public void setValue(BandanaContext context, String key, Object value) {
                if (full.get()) {
                    throw new IllegalStateException("storage full");
                }
                super.setValue(context, key, value);
            }
        };
        HostContent content = new HostContent();
        Page page = (Page) content.add(new Page());
        // A 2000 by 1500 PNG is larger than the 900 by 600 medium size, so the task has an image
        // to scale before storage fails.
        content.upload(page, "a.png", "image/png", HostClient.png(2000, 1500));
        GalleryService galleryService = new GalleryService(services);
        Picture picture = new Picture();
        picture.setFileName("a.png");
        List<Picture> pictures = new ArrayList<>(List.of(picture));
        Gallery gallery = new Gallery("full", null, "slideshow", "900", "600", null, null, page.getIdAsString(), pictures, false, false, "MEDIUM");
        galleryService.saveGalleryWithSettings(gallery, new GallerySettings(), XaltGalleryUtil.XALT_GALLERY_MACRO_KEY, "full");
        ImageScalerHelper helper = new ImageScalerHelper(content, new ImageScaler(), content, services, content);
        full.set(true);

        GalleryImageScaleLongRunningTask task = new GalleryImageScaleLongRunningTask(content, services, helper, galleryService,
                new ScaleImageTransaction(helper, galleryService, content), page.getId(), "full", "a.png");
        task.run();

        // The storage failure shows as an unsuccessful progress meter; run itself returns
        // normally.
        assertFalse(task.getProgressMeter().isCompletedSuccessfully());
    }
}

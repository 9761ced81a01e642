/*
 * Turns an image stream into a scaled, encoded copy. loadFromStream decodes the pixels with the
 * first ImageIO reader that succeeds and rotates them by the orientation ImageRotator reads from a
 * second stream. scale then checks the decoded image against an XaltGalleryImageSize and, only
 * when a side is too large, resamples it with its aspect ratio kept and encodes it in the given
 * format. A null result from scale covers both a missing image and one that already fits.
 */
package de.drarovio.confluence.plugins.util;

import com.twelvemonkeys.image.ResampleOp;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes images with EXIF rotation applied and writes scaled copies that fit within both limits.
 */
@Named
public class ImageScaler {

    private static final Logger log = LoggerFactory.getLogger(ImageScaler.class);

    /**
     * Needs two separate streams over the same image, because the metadata read consumes
     * metaDataInputStream independently of the pixel stream.
     */
    public BufferedImage loadFromStream(InputStream originalImageInputStream, InputStream metaDataInputStream) throws IOException {

        try (ImageInputStream input = ImageIO.createImageInputStream(originalImageInputStream)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            // read image orientation
            int orientation = ImageRotator.getOrientation(metaDataInputStream);
            while (readers != null && readers.hasNext()) {
                ImageReader reader = readers.next();

                try {
                    // each reader starts at the beginning of the image
                    input.seek(0);
                    reader.setInput(input);
                    // Only an IIOException from here moves on to the next reader; any other
                    // IOException leaves the method.
                    BufferedImage image = reader.read(0);

                    // rotate image -------
                    if (orientation > 0) {
                        image = ImageRotator.imageRotateBasedOnOrientation(orientation, image);
                    }

                    return image;
                } catch (IIOException e) {
                    // try the next reader
                } finally {
                    // Runs after both success and failure, so each reader is released before the
                    // next one is tried.
                    reader.dispose();
                }
            }

            // Reached when no reader handles the format or every reader failed with an
            // IIOException.
            throw new IIOException("Unable to load image");
        }
    }

    /**
     * Returns null for a null image or one within both limits; otherwise returns the resampled
     * image encoded as fileExtension.
     */
    public ByteArrayOutputStream scale(BufferedImage originalImage, XaltGalleryImageSize size, String fileExtension) throws IOException {
        if (originalImage == null) {
            log.debug("image not found");
            return null;
        }
        log.debug("size of original image: {}x{}", originalImage.getWidth(), originalImage.getHeight());
        // needsNoScaling takes the height limit first, then the width limit.
        if (needsNoScaling(size.getHeight(), size.getWidth(), originalImage)) {
            log.debug("image dimensions don't exceed {} pixels, no resize needed.", size.getHeight(), size.getWidth());
            return null;
        }
        return process(originalImage, size, fileExtension);
    }

    private ByteArrayOutputStream process(BufferedImage originalImage, XaltGalleryImageSize size, String fileExtension) throws IOException {
        long start = System.currentTimeMillis();
        double srcWidth = originalImage.getWidth();
        double srcHeight = originalImage.getHeight();
        double srcAspectRatio = srcWidth / srcHeight;
        // Calculate targetWidth proportional to targetHeight, or targetHeight to the width limit
        // when that width would not fit
        int targetWidth = (int) (size.getHeight() * srcAspectRatio);
        int targetHeight = size.getHeight();
        if (targetWidth > size.getWidth()) {
            targetWidth = size.getWidth();
            targetHeight = (int) (size.getWidth() / srcAspectRatio);
        }
        // Lanczos is the default; only the exact lowercase extension "png" switches to the
        // triangle filter.
        int resampleFilter = ResampleOp.FILTER_LANCZOS;
        if (fileExtension.equals("png")) {
            resampleFilter = ResampleOp.FILTER_TRIANGLE;
        }
        // Scale the image
        BufferedImageOp resampler = new ResampleOp(targetWidth, targetHeight, resampleFilter);
        BufferedImage output = resampler.filter(originalImage, null);
        log.debug("scaled image to size {}x{}", output.getWidth(), output.getHeight());
        // write image to output stream
        ByteArrayOutputStream scaledImageOutputStream = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer handles the format name, and that becomes an
        // IIOException rather than an empty stream.
        if (!ImageIO.write(output, fileExtension, scaledImageOutputStream)) {
            throw new IIOException("No image writer for " + fileExtension);
        }
        log.debug("stream size: {} bytes, scaling took {}ms", scaledImageOutputStream.size(), System.currentTimeMillis() - start);
        return scaledImageOutputStream;
    }

    /**
     * One oversized side is enough to force scaling, so 1300x200 against a 1200x900 box is scaled;
     * an image exactly at the limit counts as fitting.
     */
    private boolean needsNoScaling(int heightThreshold, int widthThreshold, BufferedImage image) {
        // returns true if image dimensions are no larger than threshold
        return image.getWidth() <= widthThreshold && image.getHeight() <= heightThreshold;
    }

}

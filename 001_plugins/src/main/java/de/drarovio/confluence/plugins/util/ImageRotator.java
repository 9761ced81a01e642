/*
 * Reads an image's EXIF orientation with the metadata-extractor library and applies it to decoded
 * pixels through TwelveMonkeys TIFFUtilities. ImageScaler calls getOrientation before decoding and
 * imageRotateBasedOnOrientation afterwards, and missing or unreadable metadata shows up as -1.
 */
package de.drarovio.confluence.plugins.util;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.twelvemonkeys.contrib.tiff.TIFFUtilities;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageRotator {

    private static final Logger log = LoggerFactory.getLogger(ImageRotator.class);

    /**
     * Consumes the stream and returns the raw orientation tag from the first IFD0 directory; a
     * missing directory, an unreadable tag and a stream that cannot be parsed all give -1.
     */
    public static int getOrientation(InputStream metaDataInputStream) {

        try {
            Metadata metadata = ImageMetadataReader.readMetadata(metaDataInputStream);
            Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (directory == null) {
                return -1;
            }

            try {
                return directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            } catch (MetadataException me) {
                log.warn("Could not get orientation");
                return -1;
            }
        } catch (ImageProcessingException | IOException e) {
            return -1;
        }
    }

    /**
     * The value goes to TIFFUtilities unchecked; ImageScaler only calls this for positive
     * orientations.
     */
    public static BufferedImage imageRotateBasedOnOrientation(int orientation, BufferedImage image) {
        return TIFFUtilities.applyOrientation(image, orientation);
    }

}

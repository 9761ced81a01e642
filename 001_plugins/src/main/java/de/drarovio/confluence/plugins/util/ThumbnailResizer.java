package de.drarovio.confluence.plugins.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that resize image files on disk with Java2D.
 */
public class ThumbnailResizer {
	private static final Logger log = LoggerFactory.getLogger(ThumbnailResizer.class);

	/**
	 * Resizes an image in place to an absolute width and height (the image may not be
	 * proportional).
	 * 
	 * @param inputImagePath
	 *            Path of the image, which is overwritten with the resized image
	 * @param scaledWidth
	 *            absolute width in pixels
	 * @param scaledHeight
	 *            absolute height in pixels
	 * @throws IOException
	 *             in case of filesystem error, or when no reader recognises the image
	 */
	public static void resize(String inputImagePath, int scaledWidth, int scaledHeight) throws IOException {
		// reads input image
		log.info("Resizing image: " + inputImagePath);
		log.info("Scaled Width: " + scaledWidth);
		log.info("Scaled Heigth: " + scaledHeight);
		File inputFile = new File(inputImagePath);
		// ImageIO.read returns null when no reader recognises the file.
		BufferedImage inputImage = ImageIO.read(inputFile);
		if (inputImage == null) {
			throw new IIOException("Unsupported image file: " + inputImagePath);
		}

		// creates output image; an image of a custom type is drawn into an ARGB one
		int imageType = inputImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : inputImage.getType();
		BufferedImage outputImage = new BufferedImage(scaledWidth, scaledHeight, imageType);

		// scales the input image to the output image
		Graphics2D g2d = outputImage.createGraphics();
		// The image is stretched to exactly the given size with default rendering hints, so the
		// aspect ratio is not kept.
		g2d.drawImage(inputImage, 0, 0, scaledWidth, scaledHeight, null);
		g2d.dispose();

		// extracts extension of output file
		String formatName = inputImagePath.substring(inputImagePath.lastIndexOf(".") + 1);

		// writes to output file
		ImageIO.write(outputImage, formatName, new File(inputImagePath));
		log.info("Thumbnail generated: " + outputImage);
	}

	/**
	 * Downloads an image and resizes it by a percentage of original size (proportional).
	 * Errors are logged, not thrown.
	 * 
	 * @param inputImagePath
	 *            URL of the original image
	 * @param outputImagePath
	 *            Path to save the resized image
	 * @param percent
	 *            a double number specifies percentage of the output image
	 *            over the input image.
	 */
	public static void resize(String inputImagePath, String outputImagePath, double percent, String userAgent, String sessionId) {
		// The download is first written to outputImagePath and then resized in place there. Sides
		// are truncated: 1600x1200 at 0.25 gives 400x300. Every exception, including a side that
		// truncates to 0, is only logged.
		log.info("Preparing thumbnail generation for image: " + inputImagePath);
		try {
			URL url = new URL(inputImagePath);
			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			httpcon.addRequestProperty("User-Agent", userAgent);
			// The session id goes out as a JSESSIONID cookie, so the download runs under that
			// session.
			httpcon.setRequestProperty("Cookie", "JSESSIONID=" + URLEncoder.encode(sessionId, "UTF-8"));
			InputStream inputStream = httpcon.getInputStream();

			FileUtils.copyInputStreamToFile(inputStream, new File(outputImagePath));

			File inputFile = new File(outputImagePath);
			BufferedImage inputImage = ImageIO.read(inputFile);
			int scaledWidth = (int) (inputImage.getWidth() * percent);
			int scaledHeight = (int) (inputImage.getHeight() * percent);
			resize(outputImagePath, scaledWidth, scaledHeight);
		} catch (Exception e) {
			log.error("Error generating thumbnail!");
			log.error(e.getMessage());
		}
	}

}

/*
 * Produces PNG thumbnails for the file named by a ThumbnailDTO and picks a route by MIME type.
 * When the DTO has no type, several detectors are tried in turn, and the result is stored back on
 * the DTO. PDFs are rendered from their first page straight at the requested size. Video frames
 * and images both pass through resizeImage, which fits them inside the DTO's width and height and
 * writes the destination file. Most failures are logged and returned as false, but type detection
 * and resizing can still throw IOException.
 */
package com.alsalor.thumbnail;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import net.sf.jmimemagic.Magic;
import net.sf.jmimemagic.MagicMatch;

import org.apache.tika.Tika;
import org.imgscalr.Scalr;
import org.jcodec.api.FrameGrab;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

public class FileUtils {
	protected static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

	public static boolean generateThumbNail(ThumbnailDTO dto) throws IOException {
		String contentType = dto.getContentType();
		// Detection runs only when the caller gave no type. Each later detector is tried only
		// while the result is still null or "text/plain", because that generic answer counts as
		// inconclusive.
		if (contentType == null || contentType.isEmpty()) {

			contentType = Files.probeContentType(Paths.get(dto.getSrc()));

			File file = new File(dto.getSrc());
			if (contentType == null) {
				// Falls back to the guess that URLConnection makes from the file's URL.
				URLConnection connection = file.toURL().openConnection();
				contentType = connection.getContentType();
			}

			if (contentType == null || contentType.equals("text/plain")) {
				Tika tika = new Tika();
				contentType = tika.detect(file);
			}
			if (contentType == null || contentType.equals("text/plain")) {
				new Magic();
				try {
					// Any failure of this last detector is swallowed, and contentType keeps its
					// earlier value.
					MagicMatch match = Magic.getMagicMatch(file, false);
					contentType = match.getMimeType();
				} catch (Exception ex) {
				}
			}
			// Storing the detected type on the DTO lets the caller report it after generation.
			dto.setContentType(contentType);
		}

		// PDF must match exactly, while video and image are matched by prefix. Any other type
		// returns false and writes nothing.
		if ("application/pdf".equals(contentType)) {
			return generatePDFThumb(dto);
		} else if (contentType.startsWith("video")) {
			return generateVideoThumb(dto);
		} else if (contentType.startsWith("image")) {
			// Catching here turns any image failure into false, like the other routes do. That
			// includes a null result from ImageIO.read for an unsupported format.
			try {
				generateImageThumb(dto);
			}catch(Exception ex) {
				logger.error(String.format("Error al intentar generar Thumbnail de: %s", dto.getSrc()));
				return false;
			}
			return true;
		}
		return false;

	}

	public static boolean generateVideoThumb(ThumbnailDTO dto) {
		try {
			// A fixed frame index is used. If that frame cannot be obtained or converted, the
			// catch block returns false.
			int frameNumber = 150;
			Picture frame = FrameGrab.getNativeFrame(new File(dto.getSrc()), frameNumber);

			// Decoded frames are in the codec's native colour space, so they are converted into an
			// RGB picture of the same size before conversion to AWT.
			Transform transform = ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB);

			Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
			transform.transform(frame, rgb);

			BufferedImage bi = AWTUtil.toBufferedImage(rgb);

			int type = bi.getType() == 0 ? BufferedImage.TYPE_INT_ARGB : bi.getType();

			resizeImage(bi, dto, type);
			return true;

		} catch (Exception e) {
			logger.error(String.format("Error al intentar generar Thumbnail video de: %s ", dto.getSrc()));
			return false;
		}
	}

	public static void generateImageThumb(ThumbnailDTO dto) throws IOException {
		BufferedImage read = ImageIO.read(new File(dto.getSrc()));
		resizeImage(read, dto, BufferedImage.TYPE_INT_ARGB);
	}

	public static boolean generatePDFThumb(ThumbnailDTO dto) {
		try (RandomAccessFile raf = new RandomAccessFile(new File(dto.getSrc()), "r")) {

			FileChannel channel = raf.getChannel();
			// The whole file is mapped read-only into memory, and PDFFile parses the document from
			// that buffer.
			ByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
			PDFFile pdf = new PDFFile(buf);
			// A document with no pages produces no output.
			if (pdf.getNumPages() <= 0) {
				return false;
			}

			int pageNum = 0;
			PDFPage page = pdf.getPage(pageNum);

			// The clip is the first page's full bounding box. Unlike the other routes, this one
			// draws at exactly the DTO's width and height and does not use resizeImage.
			Rectangle rect = new Rectangle(0, 0, (int) page.getBBox().getWidth(), (int) page.getBBox().getHeight());
			BufferedImage bufferedImage = new BufferedImage(dto.getWidth(), dto.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			Image image = page.getImage(dto.getWidth(), dto.getHeight(), // width & height
					rect, // clip rect
					null, // null for the ImageObserver
					true, // fill background with white
					true // block until drawing is done
			);
			Graphics2D bufImageGraphics = bufferedImage.createGraphics();
			// The rendered page is drawn onto an RGB buffer so that ImageIO can write it as PNG.
			bufImageGraphics.drawImage(image, 0, 0, null);

			ImageIO.write(bufferedImage, "png", new File(dto.getDest()));
			return true;

		} catch (Exception e) {
			logger.error("Error al intentar generar Thumbnail de PDF");
			return false;
		}

	}

	// Using imgscalr
	public static BufferedImage resizeImage(BufferedImage originalImage, ThumbnailDTO dto, int type)
			throws IOException {
		// Fits the image inside the bounds while keeping its aspect ratio, and never enlarges it.
		// Width is clamped first, then height if it is still too large, and the other side is
		// recomputed by integer division. For example, 500x1000 into 200x200 first becomes
		// 200x400, then 100x200.
		int original_width = originalImage.getWidth();
		int original_height = originalImage.getHeight();
		int bound_width = dto.getWidth();
		int bound_heigth = dto.getHeight();
		int new_width = original_width;
		int new_heigth = original_height;

		// first check the width
		if (original_width > bound_width) {
			// scale width to fit
			new_width = bound_width;
			// scale height to maintain aspect ratio
			new_heigth = (new_width * original_height) / original_width;
		}

		// then check the height
		if (new_heigth > bound_heigth) {
			// scale height to fit instead
			new_heigth = bound_heigth;
			// scale width to maintain aspect ratio
			new_width = (new_heigth * original_width) / original_height;
		}

		BufferedImage resizedImage = Scalr.resize(originalImage, Scalr.Method.ULTRA_QUALITY, new_width, new_heigth,
				new BufferedImageOp[] {});

		// The destination file is overwritten rather than appended to, and the stream is closed
		// before the resized image is returned.
		try (FileOutputStream out = new FileOutputStream(new File(dto.getDest()), false)) {
			ImageIO.write(resizedImage, "png", out);
		}
		return resizedImage;
	}

}

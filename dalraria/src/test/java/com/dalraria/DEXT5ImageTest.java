/*
 * Runs the handler's image methods on one-colour images drawn in a temporary folder. It checks
 * return codes, 0 on success and -1 on failure, and the resulting sizes, formats, pixels and
 * deletions. A flat background lets a single pixel show where a watermark landed.
 */
package com.dalraria;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The handler's public image calls, on images made here (each call gets a fresh file name). */
public class DEXT5ImageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	DEXT5Handler h = new DEXT5Handler();

	String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	String img(String name, int w, int ht, Color c) throws IOException {
		BufferedImage i = new BufferedImage(w, ht, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = i.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, ht);
		// The text after the first dot is used as the ImageIO format name, so names need one plain
		// extension such as png or jpg.
		ImageIO.write(i, name.substring(name.indexOf('.') + 1), new File(path(name)));
		return path(name);
	}

	static BufferedImage read(String p) throws IOException {
		return ImageIO.read(new File(p));
	}

	static void size(int w, int h, String p) throws IOException {
		// Width and height are joined into one string so a failure shows both.
		assertEquals(w + "x" + h, read(p).getWidth() + "x" + read(p).getHeight());
	}

	@Test
	public void resizeConvertRotate() throws Exception {
		String a = img("a.png", 40, 20, Color.WHITE);
		// Width 20 with height 0 keeps the aspect: 40x20 becomes 20x10, written next to the source
		// with _t before the extension.
		assertEquals(0, h.ImageThumbnail(a, "_t", 20, 0));
		size(20, 10, path("a_t.png"));
		// The result b.jpg is 80x40, and the source png is gone afterwards.
		assertEquals(0, h.GetImageThumbOrNewEx(a, path("b.jpg"), 0, 40, 1));
		size(80, 40, path("b.jpg"));
		assertFalse(new File(a).exists());
		// Conversion writes c_new.jpg beside the source and removes the png.
		assertEquals(0, h.ImageConvertFormat(img("c.png", 40, 20, Color.WHITE), "jpg", 0));
		assertEquals("jpg", h.GetImageFormat(path("c_new.jpg")));
		assertFalse(new File(path("c.png")).exists());
		assertEquals(0, h.ImageConvertSize(img("d.png", 40, 20, Color.WHITE), 80, 0));
		size(80, 40, path("d.png"));
		assertEquals(80, h.GetImageWidth(path("d.png"))); // the new size, not the one read before
		assertEquals(0, h.ImageConvertSizeByPercent(img("e.jpg", 40, 20, Color.WHITE), 50));
		size(20, 10, path("e.jpg"));
		assertEquals(0, h.ImageRotate(img("r.png", 40, 20, Color.WHITE), 90));
		size(20, 40, path("r.png"));
		// Bytes that are not an image make conversion return -1 and leave the file in place.
		java.nio.file.Files.write(new File(path("x.png")).toPath(), "not an image".getBytes());
		assertEquals(-1, h.ImageConvertFormat(path("x.png"), "jpg", 0));
		assertTrue(new File(path("x.png")).exists());
	}

	@Test
	public void watermarksAndFileInfo() throws Exception {
		String a = img("a.png", 40, 20, Color.WHITE), t = img("t.jpg", 200, 100, Color.WHITE);
		// A red 10x10 mark at BOTTOM and RIGHT with zero offsets must cover the corner pixel
		// (39,19) and leave (0,0) white.
		assertEquals(0, h.ImageWaterMark(a, img("w.png", 10, 10, Color.RED), "BOTTOM", 0, "RIGHT", 0, 0));
		assertEquals(0xFF0000, read(a).getRGB(39, 19) & 0xFFFFFF);
		assertEquals(0xFFFFFF, read(a).getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0, h.TextWaterMark(t, "DEXT", "TOP", 0, "LEFT", 0, 0, 0));
		boolean dark = false;
		BufferedImage i = read(t);
		// Any pixel with a blue channel below 64 on the white image shows that the text was drawn.
		for (int x = 0; x < 200; x++) for (int y = 0; y < 100; y++) dark |= (i.getRGB(x, y) & 0xFF) < 64;
		assertTrue(dark);
		assertEquals(200, h.GetImageWidth(t));
		assertEquals(100, h.GetImageHeight(t));
		assertEquals("jpg", h.GetImageFormat(t));
		assertEquals("png", h.GetImageFormat(a));
		assertEquals(new File(a).length(), h.GetImageFileSize(a));
		assertEquals(0, h.DeleteFile(a));
		// After deletion, both a second delete and a size lookup return -1.
		assertEquals(-1, h.DeleteFile(a));
		assertEquals(-1, h.GetImageFileSize(a));
		// TIME names are 17 digits plus the extension; a GUID name with an empty extension is 32
		// hex digits with no dot.
		assertTrue(h.GetNewFileNameEx("png", "TIME").matches("\\d{17}\\.png"));
		assertTrue(h.GetNewFileNameEx("", "GUID").matches("[0-9a-f]{32}"));
	}
}

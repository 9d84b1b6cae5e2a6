/*
 * Tests the Images helpers with a generated picture whose left half is red and right half is blue.
 * Each test writes that picture to a temporary folder and checks the size and colours of the
 * output. The colour split shows which corner a crop starts from.
 */
package com.garlalin.util;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImagesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 生成一张左红右蓝的图片 */
	private static File picture(File file, int width, int height) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, width / 2, height);
		g.setColor(Color.BLUE);
		// width - width / 2 covers the extra pixel when the width is odd.
		g.fillRect(width / 2, 0, width - width / 2, height);
		g.dispose();
		// The format follows the extension, so the same helper can also write JPEG sources.
		ImageIO.write(img, file.getName().endsWith(".jpg") ? "jpg" : "png", file);
		return file;
	}

	@Test
	public void cutImageCropsFromTheGivenCorner() throws Exception {
		File src = picture(tmp.newFile("src.png"), 100, 50);
		File dest = new File(tmp.getRoot(), "crop.png");
		// The arguments act as corners (40,10) and (90,40), giving 50 by 30. Output x 5 maps to
		// source x 45, which is still red, and x 15 maps to x 55, which is blue.
		Images.cutImage(src.getPath(), dest.getPath(), 40, 10, 90, 40);
		BufferedImage out = ImageIO.read(dest);
		assertEquals(50, out.getWidth());
		assertEquals(30, out.getHeight());
		assertEquals(Color.RED.getRGB(), out.getRGB(5, 5));
		assertEquals(Color.BLUE.getRGB(), out.getRGB(15, 5));
	}

	@Test
	public void zoomFitsIntoTheBox() throws Exception {
		System.setProperty("imagemagick.path", "/usr/bin");
		File src = picture(tmp.newFile("src.png"), 100, 50);
		File dest = new File(tmp.getRoot(), "zoom.png");
		// A 100 by 50 picture fitted into 40 by 40 keeps its 2:1 ratio, so the result is 40 by 20.
		Images.zoom(40, 40, src.getPath(), dest.getPath());
		BufferedImage out = ImageIO.read(dest);
		assertEquals(40, out.getWidth());
		assertEquals(20, out.getHeight());
	}

	@Test
	public void cutImageToWidthKeepsProportion() throws Exception {
		File src = picture(tmp.newFile("src.png"), 100, 50);
		File dest = new File(tmp.getRoot(), "width.png");
		// A target width of 30 out of 100 scales the height of 50 to 15.
		Images.cutImage(30, src.getPath(), dest.getPath());
		BufferedImage out = ImageIO.read(dest);
		assertEquals(30, out.getWidth());
		assertEquals(15, out.getHeight());
	}

	@Test
	public void mainMakesThumbnail() throws Exception {
		// The test expects main to read this fixed source path and write its result to dest;
		// finally removes both files even when an assertion fails.
		File src = new File("C:\\Users\\sampleuser\\Desktop\\temp\\img\\006.jpg");
		File dest = new File("C:\\Users\\sampleuser\\Desktop\\temp\\img\\007.jpg");
		try {
			picture(src, 2048, 1024);
			Images.main(new String[0]);
			BufferedImage out = ImageIO.read(dest);
			// 2048 by 1024 halved gives 1024 by 512.
			assertEquals(1024, out.getWidth());
			assertEquals(512, out.getHeight());
		} finally {
			src.delete();
			dest.delete();
		}
	}

	/**
	 * Unlike the Excel export, a missing source image is expected to throw.
	 */
	@Test(expected = Exception.class)
	public void missingSourceThrows() throws Exception {
		Images.cutImage(30, new File(tmp.getRoot(), "none.png").getPath(), new File(tmp.getRoot(), "out.png").getPath());
	}
}

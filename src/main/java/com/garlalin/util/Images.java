package com.garlalin.util;

import net.coobird.thumbnailator.Thumbnails;

import org.im4java.core.ConvertCmd;
import org.im4java.core.IMOperation;

/**
 * Wrappers over the ImageMagick convert command through im4java. Each call starts an external
 * process, and errors propagate to the caller.
 */
public class Images {
	/**
	 * 调用 ImageMagick 的 convert 命令剪切图片，
	 * 剪切区域为 (x, y) 到 (x1, y1)，即宽 x1-x、高 y1-y、起点 (x, y)
	 * 
	 * @param srcPath 要剪切的图片存放的原始地址
	 * @param newPath 剪切后的新图片地址
	 * @param x  剪切区域左上角的 x 坐标
	 * @param y  剪切区域左上角的 y 坐标
	 * @param x1  剪切区域右下角的 x 坐标
	 * @param y1  剪切区域右下角的 y 坐标
	 * @throws Exception 
	 */
	public static void cutImage(String srcPath,String newPath,int x,int y,int x1,int y1) throws Exception{
		// For example, corners (10,20) and (110,70) give a 100x50 crop starting at (10,20).
		int width = x1 - x;
		int height = y1 - y;
		IMOperation op = new IMOperation();
		op.addImage(srcPath);
		op.crop(width,height,x,y);
		op.addImage(newPath);
		// false selects ImageMagick rather than GraphicsMagick.
		ConvertCmd convert = new ConvertCmd(false);
		convert.run(op);
	}
	
	
	public static void zoom(int width, int height, String srcPath,String newPath) throws Exception {
		IMOperation op = new IMOperation();
		op.addImage(srcPath);
		// Fits the image within width by height, keeping its aspect ratio.
		op.resize(width, height);
		op.addImage(newPath);
		ConvertCmd convert = new ConvertCmd(false);
		// The binary is found via the imagemagick.path system property, with this fallback. The
		// other methods rely on the process search path.
		convert.setSearchPath(System.getProperty("imagemagick.path", "D:\\Program Files\\ImageMagick"));
		convert.run(op);
	}
	
	/**
	 * Only resizes. Width is fixed, height follows the aspect ratio, and nothing is cropped.
	 */
	public static void cutImage(int width, String srcPath, String newPath) throws Exception {
		IMOperation op = new IMOperation();
		op.addImage(srcPath);
		op.resize(width, null);
		op.addImage(newPath);
		ConvertCmd convert = new ConvertCmd(false);
		convert.run(op);
	}
	
	public static void main(String[] args) throws Exception {
		Thumbnails
		.of("C:\\Users\\sampleuser\\Desktop\\temp\\img\\006.jpg")
	    .size(1024, 768)
	    .toFile("C:\\Users\\sampleuser\\Desktop\\temp\\img\\007.jpg");

	}
}

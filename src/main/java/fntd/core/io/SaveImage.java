package fntd.core.io;

import ij.ImagePlus;
import ij.io.FileSaver;

import java.io.IOException;

/**
 * Saves an image as TIFF, keeping its channels, slices and frames.
 */
public class SaveImage {

	/**
	 * @param imp the image
	 * @param path the file to write
	 * @throws IOException if the file cannot be written
	 */
	public static void saveTIFF(ImagePlus imp, String path) throws IOException {
		FileSaver fs = new FileSaver(imp);
		boolean saved = imp.getStackSize() > 1 ? fs.saveAsTiffStack(path) : fs.saveAsTiff(path);
		if (!saved) {
			throw new IOException("Cannot save image: " + path);
		}
	}
}

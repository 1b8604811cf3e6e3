package fntd.core.io;

import ij.IJ;
import ij.ImagePlus;
import ij.io.Opener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens an image file (TIFF or ImageJ's ZIP) as an ImagePlus, keeping its
 * channels, slices and frames.
 */
public class OpenImage {

	/**
	 * @param path the image file
	 * @return the image
	 * @throws IOException if the file is missing or cannot be read as an image
	 */
	public static ImagePlus open(String path) throws IOException {
		if (path == null || !new File(path).isFile()) {
			throw new FileNotFoundException("Image file not found: " + path);
		}
		IJ.redirectErrorMessages();
		ImagePlus imp = new Opener().openImage(path);
		if (imp == null) {
			throw new IOException("Cannot open image: " + path);
		}
		return imp;
	}
}

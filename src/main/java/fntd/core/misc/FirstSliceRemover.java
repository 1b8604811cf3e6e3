package fntd.core.misc;

import ij.ImagePlus;
import ij.plugin.Duplicator;

/**
 * Removes the first z-slice of an image, in every channel and frame.
 */
public class FirstSliceRemover {

	/**
	 * @param imp the image
	 * @return a new image without the first slice
	 */
	public static ImagePlus remove(ImagePlus imp) {
		ImagePlus res = new Duplicator().run(imp, 1, imp.getNChannels(), 2, imp.getNSlices(), 1, imp.getNFrames());
		res.setTitle(imp.getTitle());
		return res;
	}
}

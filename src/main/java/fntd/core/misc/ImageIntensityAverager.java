package fntd.core.misc;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

/**
 * Averages the intensity of an image over its z-slices.
 */
public class ImageIntensityAverager {

	/**
	 * @param imp the image
	 * @return per channel and frame the mean over the slices; the original
	 * frames become the slices of the result, which has a single frame
	 */
	public static ImagePlus getImage(ImagePlus imp) {
		int nChannels = imp.getNChannels();
		int nSlices = imp.getNSlices();
		int nFrames = imp.getNFrames();
		ImageStack is = new ImageStack(imp.getWidth(), imp.getHeight());
		for (int frame = 1; frame <= nFrames; frame++) {
			for (int channel = 1; channel <= nChannels; channel++) {
				float[] avg = new float[imp.getWidth() * imp.getHeight()];
				for (int slice = 1; slice <= nSlices; slice++) {
					float[] pixels = (float[]) imp.getStack().getProcessor(imp.getStackIndex(channel, slice, frame))
							.convertToFloat().getPixels();
					for (int i = 0; i < avg.length; i++) {
						avg[i] += pixels[i] / nSlices;
					}
				}
				is.addSlice(new FloatProcessor(imp.getWidth(), imp.getHeight(), avg));
			}
		}
		ImagePlus res = new ImagePlus("Average intensity - " + imp.getTitle(), is);
		res.setDimensions(nChannels, nFrames, 1);
		res.setOpenAsHyperStack(true);
		return res;
	}
}

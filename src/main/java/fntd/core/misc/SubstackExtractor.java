package fntd.core.misc;

import ij.ImagePlus;
import ij.ImageStack;

/**
 * Extracts a block of frames from an image whose frames are the tiles of a
 * square grid, sqrt(nFrames) tiles to a row, numbered row by row.
 */
public class SubstackExtractor {

	final ImagePlus imp;

	public SubstackExtractor(ImagePlus imp) {
		this.imp = imp;
	}

	/**
	 * @param start first tile column and row (1-based)
	 * @param end last tile column and row (1-based)
	 * @return the frames whose column and row both lie in start..end, with all channels and slices
	 */
	public ImagePlus getSubstack(int start, int end) {
		int nFrames = imp.getNFrames();
		// Tiles per row, rounded: 4 frames give 2, and 5 frames give 2 as well.
		int nFramesX = (int) Math.round(Math.sqrt(nFrames));
		ImageStack is = new ImageStack(imp.getWidth(), imp.getHeight());
		int nResFrames = 0;
		for (int frame = 1; frame <= nFrames; frame++) {
			// With 2 tiles per row, frame 3 is row 2, column 1; start 1 and end 1 keep frame 1
			// only.
			int row = (frame - 1) / nFramesX + 1;
			int col = frame - (row - 1) * nFramesX;
			if (row < start || row > end || col < start || col > end) {
				continue;
			}
			nResFrames++;
			for (int slice = 1; slice <= imp.getNSlices(); slice++) {
				for (int channel = 1; channel <= imp.getNChannels(); channel++) {
					// Channel innermost, then slice, then frame: the order in which setDimensions
					// below reads the stack.
					is.addSlice(imp.getStack().getProcessor(imp.getStackIndex(channel, slice, frame)).duplicate());
				}
			}
		}
		ImagePlus res = new ImagePlus(imp.getTitle() + "_subset", is);
		res.setDimensions(imp.getNChannels(), imp.getNSlices(), nResFrames);
		res.setOpenAsHyperStack(true);
		return res;
	}
}

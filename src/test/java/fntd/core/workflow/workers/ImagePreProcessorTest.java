/*
 * Runs the pre-processor synchronously with removeFirstSlice on and checks that each frame loses
 * one slice while the rest move down: slice 2 of frame 3 in the input equals slice 1 of frame 3 in
 * the output.
 */
package fntd.core.workflow.workers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fntd.TestImages;
import fntd.core.options.FNTDoptions;

import ij.ImagePlus;

import org.junit.jupiter.api.Test;

/**
 * Pre-processing: removal of the first slice.
 */
class ImagePreProcessorTest {

	@Test
	void removesTheFirstSlice() {
		ImagePlus imp = TestImages.tracks();
		FNTDoptions options = new FNTDoptions();
		options.processingOptions.removeFirstSlice = true;
		ImagePreProcessor ipp = new ImagePreProcessor(imp, options);
		ipp.run();
		ImagePlus pimg = ipp.getProcessedImage();
		assertArrayEquals(new int[] { 64, 64, 1, 9, 4 }, pimg.getDimensions());
		imp.setPosition(1, 2, 3);
		pimg.setPosition(1, 1, 3);
		assertEquals(imp.getProcessor().getf(10, 10), pimg.getProcessor().getf(10, 10));
	}
}

/*
 * ImageJ plugin that runs background subtraction on the active image with a method and sliding
 * window size chosen in a dialog, then shows the processed image and optionally the background
 * image. The dialog's defaults come from stored preferences, and the chosen correction options are
 * saved back afterwards unless the dialog is cancelled.
 */
package fntd.interfaces.imagej;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.workflow.workers.BackgroundSubtractor;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

/**
 * ImageJ Plugin: Run background subtraction
 *
 */
public class SubtractBackground_ implements PlugIn {
	/**
	 * Default state of the "Show background image" checkbox, replaced by the user's answer on each
	 * run.
	 */
	boolean showBackgroundImage = false;

	/**
	 * run corrections
	 */
	public void run(String arg) {
		// get image
		ImagePlus imp = IJ.getImage();

		// options - get prefs as stored in ImageJ (Fiji)
		FNTDoptions fo = new FNTDoptions(true);

		// dialog
		GenericDialog gd = new GenericDialog("Background subtraction");

		gd.addMessage("Applies background substraction.");
		gd.addChoice("Method", fo.correctionOptions.correctionsBackground, fo.correctionOptions.correctionBackground);
		gd.addNumericField("Sliding window size (pixel)", fo.correctionOptions.backgroundWindowSize, 0);
		gd.addCheckbox("Show background image", showBackgroundImage);

		gd.showDialog();
		if (gd.wasCanceled())
			return;

		// GenericDialog returns values in the order the fields were added, so these reads must
		// follow that order.
		fo.correctionOptions.correctionBackground = gd.getNextChoice();
		// The cast truncates a fractional entry, so 12.7 becomes 12.
		fo.correctionOptions.backgroundWindowSize = (int) gd.getNextNumber();
		showBackgroundImage = gd.getNextBoolean();

		// process
		try {
			BackgroundSubtractor backgroundSubtractor = new BackgroundSubtractor(imp, fo);
			backgroundSubtractor.run();
			ImagePlus bimg = backgroundSubtractor.getBackgroundImage();
			ImagePlus nimg = backgroundSubtractor.getProcessedImage();

			// show images
			nimg.show();
			if (showBackgroundImage) {
				bimg.show();
			}
		} catch (InterruptedException ex) {
			// When interrupted, only an error message is reported and no image is shown, but the
			// options are still saved below.
			FNTDoutput.error("Error in background subtraction.");
		}

		// save options to prefs
		fo.correctionOptions.toPrefs();
	}
}

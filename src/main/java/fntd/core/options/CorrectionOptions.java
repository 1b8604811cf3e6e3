package fntd.core.options;

import ij.gui.GenericDialog;

/**
 * Options for the corrections of the image: background subtraction, saturation
 * and count rate.
 */
public class CorrectionOptions extends OptionsGroup {

	/** the background subtraction methods to choose from */
	public final String[] correctionsBackground = { "None", "Mosaic" };

	/** the background subtraction method: "Mosaic" (sliding window) or "None" */
	public String correctionBackground = "Mosaic";

	/** half the side of the sliding window of the background subtraction (px) */
	public int backgroundWindowSize = 20;

	/** correct saturated pixels (not yet implemented) */
	public boolean correctSaturation = false;

	/** use the adjusted count rate (not yet implemented) */
	public boolean useAdjustedCountRate = false;

	public CorrectionOptions() {
		super("Correction options");
	}

	@Override
	void addToDialog(GenericDialog gd) {
		gd.addChoice("Background subtraction", correctionsBackground, correctionBackground);
		gd.addNumericField("Background window size (px)", backgroundWindowSize, 0);
		gd.addCheckbox("Correct saturation", correctSaturation);
		gd.addCheckbox("Use adjusted count rate", useAdjustedCountRate);
	}

	@Override
	void readFromDialog(GenericDialog gd) {
		correctionBackground = gd.getNextChoice();
		backgroundWindowSize = (int) gd.getNextNumber();
		correctSaturation = gd.getNextBoolean();
		useAdjustedCountRate = gd.getNextBoolean();
	}
}

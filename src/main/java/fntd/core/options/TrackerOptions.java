package fntd.core.options;

import ij.gui.GenericDialog;

/**
 * Options for the detection of trackspots in each slice.
 */
public class TrackerOptions extends OptionsGroup {

	/** radius (px) within which a trackspot is the brightest pixel and over which its intensity is taken */
	public int radius = 3;

	/** a trackspot's pixel exceeds its slice's mean by this many standard deviations */
	public double threshold = 3;

	public TrackerOptions() {
		super("Tracking options");
	}

	@Override
	void addToDialog(GenericDialog gd) {
		gd.addNumericField("Trackspot radius (px)", radius, 0);
		gd.addNumericField("Threshold (standard deviations above mean)", threshold, 2);
	}

	@Override
	void readFromDialog(GenericDialog gd) {
		radius = (int) gd.getNextNumber();
		threshold = gd.getNextNumber();
	}
}

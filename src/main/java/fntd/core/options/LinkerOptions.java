package fntd.core.options;

import ij.gui.GenericDialog;

/**
 * Options for the linking of trackspots from slice to slice.
 */
public class LinkerOptions extends OptionsGroup {

	/** maximum displacement of a track per slice (px) */
	public double maxDisplacement = 5;

	/** number of slices ahead in which a successor is looked for */
	public int linkRange = 2;

	/** minimum number of trackspots of a valid track */
	public int minTrackspots = 3;

	public LinkerOptions() {
		super("Linker options");
	}

	@Override
	void addToDialog(GenericDialog gd) {
		gd.addNumericField("Maximum displacement per slice (px)", maxDisplacement, 2);
		gd.addNumericField("Link range (slices)", linkRange, 0);
		gd.addNumericField("Minimum number of trackspots", minTrackspots, 0);
	}

	@Override
	void readFromDialog(GenericDialog gd) {
		maxDisplacement = gd.getNextNumber();
		linkRange = (int) gd.getNextNumber();
		minTrackspots = (int) gd.getNextNumber();
	}
}

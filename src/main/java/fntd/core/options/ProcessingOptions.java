package fntd.core.options;

import ij.gui.GenericDialog;

/**
 * Options for the pre-processing of the image.
 */
public class ProcessingOptions extends OptionsGroup {

	/** remove the first z-slice of the image */
	public boolean removeFirstSlice = false;

	public ProcessingOptions() {
		super("Processing options");
	}

	@Override
	void addToDialog(GenericDialog gd) {
		gd.addCheckbox("Remove first slice", removeFirstSlice);
	}

	@Override
	void readFromDialog(GenericDialog gd) {
		removeFirstSlice = gd.getNextBoolean();
	}
}

package fntd.interfaces.imagej;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.WorkflowDialog;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * ImageJ Plugin: run image analysis via FNTD
 *
 */
public class Analysis_ implements PlugIn {

	/**
	 * Runs track analysis
	 */
	public void run(String arg) {
		// get image
		ImagePlus imp = IJ.getImage();

		// options - ask if to use saved options or ImageJ's stored prefs
		Object[] optionsForDialog = { "Load option file", "ImageJ's save settings", "Default options" };
		// n is the index of the chosen button, 0 to 2. Closing the dialog returns
		// JOptionPane.CLOSED_OPTION (-1), which falls through to the default options rather than
		// aborting.
		int n = JOptionPane.showOptionDialog(WindowManager.getActiveWindow(), "Which options to use with image",
				"Please select", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				optionsForDialog, optionsForDialog[0]);

		// Determine options
		FNTDoptions options = null;
		switch (n) {
		case 0: // load options from file
			OpenDialog od = new OpenDialog("Load option file");
			// Cancelling the file chooser, or a failed load, ends the plugin before any analysis
			// runs.
			if (od.getPath() == null) // Dialog was cancelled
				return;
			try {
				options = new FNTDoptions(od.getPath());
			} catch (Exception e) {
				FNTDoutput.warning("Error while loading option from file.");
				return;
			}
			break;
		case 1: // use last saved options as stored in ImageJ prefs
			options = new FNTDoptions(true);
			break;
		default:
			options = new FNTDoptions();
		}

		// Run analysis
		FNTDworkflow wf = new FNTDworkflow(imp.getTitle().replaceAll("[\\W+]", ""), options, imp);// use image title as
																							// sample ID
		try {
			// The sample ID is the image title with every non-word character removed. For example,
			// "scan 01.tif" becomes "scan01tif".
			wf.runInteractively(WorkflowDialog.START_SHOW_ORIGINAL_IMAGE);
		} catch (InterruptedException ex) {
			// An interruption is only logged, and execution continues to store the options below.
			Logger.getLogger(Analysis_.class.getName()).log(Level.SEVERE, null, ex);
		}

		// Save options to ImageJ (Fiji) prefs
		options = wf.getOptions();
		// The options are taken back from the workflow and stored even after an interrupted run.
		// They become the next "ImageJ's save settings" choice.
		options.toPrefs();
	}
}

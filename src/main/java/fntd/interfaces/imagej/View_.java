package fntd.interfaces.imagej;

import fntd.core.io.FNTDresultsReader;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.WorkflowDialog;

import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ImageJ Plugin: View results of FNTD processing
 *
 */
public class View_ implements PlugIn {

	/**
	 * Shows the result file written by FNTD in ImageJ and offers several options to
	 * display the tracks.
	 */
	public void run(String arg) {
		// open dialog box
		OpenDialog od = new OpenDialog("Load result file");

		// open file
		FNTDworkflow wf = null;
		try {
			wf = new FNTDresultsReader(od.getPath()).getWorkflow();
		} catch (IOException ex) {
			Logger.getLogger(View_.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(View_.class.getName()).log(Level.SEVERE, null, ex);
		}
		// nothing to show if the file could not be read
		if (wf == null)
			return;

		// dialog for display options
		try {
			wf.runInteractively(WorkflowDialog.START_SHOW_PROCESSED_IMAGE);
		} catch (InterruptedException ex) {
			Logger.getLogger(View_.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}

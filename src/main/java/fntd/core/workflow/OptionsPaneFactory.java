/*
 * Builds the Options panel, a grid of buttons that edit, load, save or reset the workflow's option
 * set. Each listener fetches the options from the workflow at click time. So after load or reset
 * replaces the whole object, the dialog buttons act on the new one.
 */
package fntd.core.workflow;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;

import ij.io.OpenDialog;
import ij.io.SaveDialog;

import java.awt.GridLayout;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public class OptionsPaneFactory {
	
	public OptionsPane optionsPane(FNTDworkflow wf, WorkflowDialog wd) {
		OptionsPane optionsPane = new OptionsPane();
		
		initOptionsPane(optionsPane, wf, wd);
		
		return optionsPane;
	}
	
	private void initOptionsPane(OptionsPane optionsPane, FNTDworkflow wf, WorkflowDialog wd) {
		optionsPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Options"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		// Options Pane
		optionsPane.setLayout(new GridLayout(2, 3));

		// The 2 by 3 grid fills row by row, so the three dialog buttons form the top row and load,
		// save and reset form the bottom row.
		optionsPane.trackingOptionsButton.addActionListener(arg0 -> {
			wf.getOptions().trackerOptions.getValuesViaDialog();
		});
		optionsPane.add(optionsPane.trackingOptionsButton);

		optionsPane.linkerOptionsButton.addActionListener(arg0 -> {
			wf.getOptions().linkerOptions.getValuesViaDialog();
		});
		optionsPane.add(optionsPane.linkerOptionsButton);

		optionsPane.allOptionsButton.addActionListener(arg0 -> {
			wf.getOptions().getValuesViaDialog();
		});
		optionsPane.add(optionsPane.allOptionsButton);

		optionsPane.loadOptionsButton.addActionListener(arg0 -> {
			// Open OpenDialog
			OpenDialog od = new OpenDialog("Load option file");
			if (od.getPath() == null)  // Dialog was cancelled
				return;
			try {
				// If reading the file throws, setOptions is never reached and the previous options
				// stay in place; only a generic warning is shown.
				wf.setOptions(new FNTDoptions(od.getPath()));  // Load options from file
			} catch (Exception e) {
				FNTDoutput.warning("Error while loading option from file.");
			}
		});
		optionsPane.add(optionsPane.loadOptionsButton);

		optionsPane.saveOptionsButton.addActionListener(arg0 -> {
			SaveDialog sd = new SaveDialog("Save option file", wf.getSampleID(), ".xml");
			if (sd.getFileName() == null)  // Dialog was cancelled
				return;
			try {
				// The save dialog proposes the sample ID as file name, with an .xml extension.
				String fullPath = Paths.get(sd.getDirectory(), sd.getFileName()).toAbsolutePath().toString();
				FNTDoutput.message("Saving options to: " + fullPath, FNTDoutput.VERBOSE_NORMAL);
				wf.getOptions().saveAsXML(fullPath);  // Save options to xml-file
			} catch (ParserConfigurationException | TransformerException e) {
				FNTDoutput.warning("Error while saving option to file: " + e.getClass().getCanonicalName());
			}
		});
		optionsPane.add(optionsPane.saveOptionsButton);

		optionsPane.resetOptionsButton.addActionListener(arg0 -> {
			// Reset values to default: pop up new dialog
			Object[] obj = {"Yes", "No"};
			int answer = JOptionPane.showOptionDialog(wd,
					"Do you want to reset ALL options to defaults (cannot be reversed)?",
					"Heads up!",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, obj, obj[1]);
			// Index 0 is "Yes", and "No" is preselected. Closing the window returns a negative
			// value, so only an explicit Yes replaces the options with a fresh default set.
			if (answer == 0)
				wf.setOptions(new FNTDoptions());
		});
		optionsPane.add(optionsPane.resetOptionsButton);

	}

}

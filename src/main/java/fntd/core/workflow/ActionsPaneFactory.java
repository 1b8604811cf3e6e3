/*
 * Builds the Actions panel and wires its four buttons to steps of one shared workflow object.
 * Processing and evaluation then refresh the dialog's enabled states, and processing also switches
 * the image checkboxes to show the processed image.
 */
package fntd.core.workflow;

import fntd.core.io.FNTDresultsWriter;
import fntd.core.output.FNTDoutput;

import ij.io.SaveDialog;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Paths;

import javax.swing.BorderFactory;

public class ActionsPaneFactory {
	
	/**
	 * Creates the panel first so its buttons exist, then attaches border, layout and listeners
	 * before returning it.
	 */
	public ActionsPane actionsPane(FNTDworkflow wf, WorkflowDialog wd) {
		ActionsPane actionsPane = new ActionsPane();
		
		initActionsPane(actionsPane, wf, wd);
		
		return actionsPane;
	}
	
	private void initActionsPane(ActionsPane actionsPane, FNTDworkflow wf, WorkflowDialog wd) {
		actionsPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Actions"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		/// Actions Pane
		actionsPane.setLayout(new GridLayout(1,4));
		
		// Buttons are added in workflow order, so the one-row, four-column grid shows process,
		// track, evaluate and save from left to right.
		actionsPane.processButton.addActionListener(new ProcessActionListener(wf, wd));
		actionsPane.add(actionsPane.processButton);
		
		actionsPane.trackButton.addActionListener(new TrackingActionListener(wf, wd));
		actionsPane.add(actionsPane.trackButton);
		
		actionsPane.evaluateButton.addActionListener(new EvaluateActionListener(wf, wd));
		actionsPane.add(actionsPane.evaluateButton);
		
		actionsPane.saveButton.addActionListener(new SaveActionListener(wf, wd));
		actionsPane.add(actionsPane.saveButton);
	}
	
	public class ProcessActionListener implements ActionListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		public ProcessActionListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}
		@Override
		public void actionPerformed(ActionEvent arg0) {
			/// Run process
			wf.runProcessImage();
			
			/// Update Frame
			wd.updateStatus();
			// doClick fires the checkbox's own action listeners as a user click would, so display
			// changes go through the display code. The check keeps an unselected box from being
			// toggled on.
			if (wd.displayPane.originalImageCheckBox.isSelected()) {
				wd.displayPane.originalImageCheckBox.doClick();  // Toggle it off
			}
			wd.displayPane.processedImageCheckBox.doClick();  // Toggle it on
		}
	}
	
	private class TrackingActionListener implements ActionListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		public TrackingActionListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}
		@Override
		public void actionPerformed(ActionEvent arg0) {
			try {
				// Any exception is reported through the output helper, with its cause appended
				// when there is one, so it does not escape the Swing event handler.
				wf.runTracking(true,  true);  // Run tracking, create and show overlays
			} catch (Exception ex) {
				FNTDoutput.error("Exception during tracking: " + ex + (ex.getCause() != null ? ", caused by " + ex.getCause() : ""));
			}
		}
	}
	
	private class EvaluateActionListener implements ActionListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		public EvaluateActionListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}
		@Override
		public void actionPerformed(ActionEvent arg0) {
			try {
				wf.runEvaluation();
			} catch (Exception ex) {
				FNTDoutput.error("Exeption during evaluation.");
			}
			// Runs whether or not evaluation threw, so the panels always reflect whatever status
			// the workflow now reports.
			wd.updateStatus();
		}
	}
	
	private class SaveActionListener implements ActionListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		public SaveActionListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}
		@Override
		public void actionPerformed(ActionEvent arg0) {
			// Open SaveDialog
			SaveDialog sd = new SaveDialog("Save results file", wf.getSampleID(), ".fntd");
			if (sd.getFileName() == null)  // Dialog was cancelled
				return;
			try {
				// Joins the chosen directory and file name and makes the result absolute. The
				// dialog proposes the sample ID with a .fntd extension.
				String fullPath = Paths.get(sd.getDirectory(), sd.getFileName()).toAbsolutePath().toString();
				FNTDoutput.message("Saving options to: " + fullPath, FNTDoutput.VERBOSE_NORMAL);
				
				FNTDresultsWriter rw = new FNTDresultsWriter(wf);
				rw.save(fullPath);  // Save results to file
				
			} catch (IOException e) {
				// Only the exception's class name is shown.
				FNTDoutput.warning("Error while saving option to file: " + e.getClass().getCanonicalName());
			}
		}
	}
}

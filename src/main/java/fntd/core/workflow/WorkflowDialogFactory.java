/*
 * Builds the main WorkflowDialog for a workflow and wires its five sub-panes into one vertical
 * stack: status, options, actions, display and buttons. Closing the window exits the JVM when no
 * ImageJ instance is running, and otherwise only disposes the dialog. After packing, the three
 * results tables are filled from existing results. Then the start options are applied, the status
 * is shown once, and the periodic status updater thread is started last, once every field it may
 * use has been set.
 */
package fntd.core.workflow;

import fntd.core.output.FNTDoutput;

import ij.IJ;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class WorkflowDialogFactory {

	public WorkflowDialog workflowDialog(FNTDworkflow wf, int wdStartOptions)
			throws InterruptedException {
		WorkflowDialog workflowDialog = new WorkflowDialog();
		initWorkflowDialog(workflowDialog, wf, wdStartOptions);
		return workflowDialog;
	}

	private void initWorkflowDialog(WorkflowDialog wd,
			FNTDworkflow wf, int wdStartOptions) throws InterruptedException {
		// assign workflow
		wd.wf = wf;

		// set up UI properties
		try {
			// If the system look and feel cannot be set, the error is only reported, and the
			// dialog is built with the current look and feel.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			FNTDoutput.error("Look and feel not installed");
		}

		// close behaviour
		wd.setDefaultCloseOperation(IJ.getInstance() == null ? WindowConstants.EXIT_ON_CLOSE : WindowConstants.DISPOSE_ON_CLOSE);

		// create content for contentPane
		JPanel contentPane = new JPanel();
		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		wd.statusPane = new StatusPaneFactory().statusPane();
		contentPane.add(wd.statusPane);
		// The options, actions, display and button factories each receive both the workflow and
		// the dialog. wd.wf is assigned before these calls.
		wd.optionsPane = new OptionsPaneFactory().optionsPane(wf, wd);
		contentPane.add(wd.optionsPane);
		wd.actionsPane = new ActionsPaneFactory().actionsPane(wf, wd);
		contentPane.add(wd.actionsPane);
		wd.displayPane = new DisplayPaneFactory().displayPane(wf, wd);
		contentPane.add(wd.displayPane);
		wd.buttonPane = new ButtonPaneFactory().buttonPane(wf, wd);
		contentPane.add(wd.buttonPane);
		wd.setContentPane(contentPane);

		// pack window and start periodic status updates
		wd.pack();
		// fill the results tables with the results present (read from file)
		wd.setupTrackResultsDisplay(true);
		// Each results table is filled before the start options are processed.
		wd.setupTrackspotResultsRawDisplay(true);
		wd.setupTrackspotResultsDisplay(true);
		wd.processStartOptions(wdStartOptions);
		wd.setLocationByPlatform(true);
		wd.updateStatus();
		// As a daemon thread, the updater does not keep the JVM running once only daemon threads
		// are left.
		wd.periodicStatusUpdater.setDaemon(true);
		wd.periodicStatusUpdater.start();
	}

}

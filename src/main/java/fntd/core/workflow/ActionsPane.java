package fntd.core.workflow;

import javax.swing.JPanel;

/**
 * The Class ActionsPane.
 * Part of the {@code WorkflowDialog} - Holds buttons that can be clicked to run through the various steps of the image analysis workflow.
 */
public class ActionsPane extends JPanel {
	
	/** The process button. */
	public MyButton processButton;
	
	/** The track button. */
	public MyButton trackButton;
	
	/** The evaluate button. */
	public MyButton evaluateButton;
	
	/** The save button. */
	public MyButton saveButton;
	
	public ActionsPane() {
		super();
		
		processButton  = new MyButton("Process image");
		trackButton    = new MyButton("Identify tracks");
		evaluateButton = new MyButton("Evaluate tracks");
		saveButton     = new MyButton("Save results");
	}
	
	public void updateStatus(FNTDworkflow wf) {
		processButton.setEnabled((wf.getStatus() & 2) != 0
				&& (wf.getStatus() & 4) == 0);

		trackButton.setEnabled((wf.getStatus() & 4) != 0);

		evaluateButton.setEnabled((wf.getStatus() & 0x10) != 0);

		saveButton.setEnabled((wf.getStatus() & 0x20) != 0);
	}
}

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
	
	/**
	 * Buttons are only created here. ActionsPaneFactory adds them to the panel and attaches their
	 * listeners.
	 */
	public ActionsPane() {
		super();
		
		processButton  = new MyButton("Process image");
		trackButton    = new MyButton("Identify tracks");
		evaluateButton = new MyButton("Evaluate tracks");
		saveButton     = new MyButton("Save results");
	}
	
	/**
	 * Each button needs the status bit set by the previous step. Processing is offered only while
	 * an original image exists and no processed image does, so it cannot be rerun on a processed
	 * result.
	 */
	public void updateStatus(FNTDworkflow wf) {
		processButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0
				&& (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) == 0);

		trackButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);

		evaluateButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);

		saveButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
	}
}

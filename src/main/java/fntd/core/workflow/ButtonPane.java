package fntd.core.workflow;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * {@code Exit} and {@code Save & Exit} buttons of the {@code WorkflowDialog}.
 */
public class ButtonPane extends JPanel {

	JButton exitButton, saveAndExitButton;
	
	public ButtonPane() {
		super();
		
		exitButton = new JButton("Exit");
		saveAndExitButton = new JButton("Save and exit");
	}
	
	/**
	 * Uses the same condition as the Save button, so Save and exit is available only after
	 * evaluation.
	 */
	public void updateStatus(FNTDworkflow wf) {
		if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0)
			saveAndExitButton.setEnabled(true);
		else
			saveAndExitButton.setEnabled(false);
	}
}

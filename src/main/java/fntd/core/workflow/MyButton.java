package fntd.core.workflow;

import javax.swing.JButton;

/**
 * The Class MyButton.
 * Button used in the panes of the {@code WorkflowDialog}.
 */
public class MyButton extends JButton {
		
	/**
	 * Instantiates a new button.
	 * 
	 * @param text the text on the button
	 */
	public MyButton(String text) {
		super(text);
	}
	
	public void updateStatus() {
		
	}
}

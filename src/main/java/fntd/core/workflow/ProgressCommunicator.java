/*
 * Holds a progress window's cancel button, 0–100 progress bar and message label, keeps a start
 * message and optional parent frame, and copies message-type worker publications into the label.
 */
package fntd.core.workflow;

import fntd.core.output.FNTDworkerPublish;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Dialog window to communicate progress data to the user
 * 
 */
public class ProgressCommunicator
extends JFrame {
	// content
	JButton cancelButton = new JButton("Cancel");
	/**
	 * Bounds are 0 and 100; the default model clamps out-of-range values to these.
	 */
	JProgressBar progressBar = new JProgressBar(0, 100);
	JPanel contentPane = new JPanel();
	JLabel messageLabel = new JLabel("");
	
	// messages
	String startMessage;
	JFrame parent;

	public ProgressCommunicator(String startMessage, JFrame parent) {
		this.startMessage = startMessage;
		this.parent = parent;
	}
	
	/**
	 * The constructor stores the parent unchecked, so it may be null.
	 */
	public boolean hasParent() {
		return this.parent != null;
	}
	
	/**
	 * Other publication types are ignored, and each message replaces the label text rather than
	 * appending.
	 */
	public void process(FNTDworkerPublish wp) {
		// message for the dialog's message bar
		if(wp.getType() == FNTDworkerPublish.TYPE_MESSAGE)
			this.messageLabel.setText(wp.getMessage());
	}
}

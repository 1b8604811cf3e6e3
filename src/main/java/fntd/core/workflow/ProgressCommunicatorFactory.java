/*
 * Builds a ProgressCommunicator window for a start message and an optional parent frame, then lays
 * out its message label, progress bar and cancel button. All layout and placement happens only
 * when hasParent() reports true; otherwise the object is returned exactly as its constructor left
 * it. The window ignores close requests, so it can only be dismissed from code. It is centred on
 * the parent frame if one is given, and otherwise placed by the platform.
 */
package fntd.core.workflow;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class ProgressCommunicatorFactory {

	public ProgressCommunicator progressCommunicator(
			String startMessage,
			JFrame parent) {
		ProgressCommunicator progressCommunicator = new ProgressCommunicator(
				startMessage, parent);
		initProgressCommunicator(progressCommunicator, parent);
		return progressCommunicator;
	}

	private void initProgressCommunicator(
			ProgressCommunicator progressCommunicator,
			JFrame parent) {
		if (progressCommunicator.hasParent()) {
			// ignore close requests
			progressCommunicator.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

			// set up progressbar
			progressCommunicator.progressBar.setValue(0);
			progressCommunicator.progressBar.setStringPainted(true);

			// align message
			progressCommunicator.messageLabel.setSize(200, 30);

			// configure content pane
			progressCommunicator.contentPane
					.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			// One column of three rows, filled in the order of the add calls below: message on
			// top, then the bar, then the cancel button.
			progressCommunicator.contentPane.setLayout(new GridLayout(3, 1));
			progressCommunicator.contentPane.setOpaque(true);
			progressCommunicator.contentPane
					.add(progressCommunicator.messageLabel);
			progressCommunicator.contentPane
					.add(progressCommunicator.progressBar);
			progressCommunicator.contentPane
					.add(progressCommunicator.cancelButton);
			progressCommunicator.getContentPane().add(
					progressCommunicator.contentPane);
			// Packing must come before the centring step, because the position is computed from
			// the packed size of the window.
			progressCommunicator.pack();

			// locate window
			if (parent != null) {
				// centre on parent window
				Dimension parentSize = parent.getSize();
				Point parentLocation = parent.getLocation();
				// Integer division centres the window on the parent; a parent at (100,100) sized
				// 800x600 with a 200x90 window gives x = 100 + 400 - 100 = 400 and y = 100 + 300 -
				// 45 = 355.
				progressCommunicator.setLocation((parentLocation.x
						+ parentSize.width / 2 - progressCommunicator.getSize().width / 2), 
						(parentLocation.y + parentSize.height / 2 - progressCommunicator
										.getSize().height / 2));
			} else
				progressCommunicator.setLocationByPlatform(true);
		}
	}
}

package fntd.core.workflow;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The Class DisplayPane.
 * Part of the {@code WorkflowDialog} - Holds checkboxes to toggle the display of various images and overlay graphics.
 */
public class DisplayPane extends JPanel {
	
	/** The original image check box. */
	public JCheckBox originalImageCheckBox;
	
	/** The background image check box. */
	public JCheckBox backgroundImageCheckBox;
	
	/** The processed image check box. */
	public JCheckBox processedImageCheckBox;
	
	/** The average intensity image check box. */
	public JCheckBox avgIntImgCheckBox;
	
	/** The tracking overlay checkbox */
	public JCheckBox trackingOverlayCheckBox;
	
	/** The trackspots check box. */
	public JCheckBox trackspotsCheckBox;
	
	/** The show invalid tracks Check Box. */
	public JCheckBox invalidTracksCheckBox;
	
	/** The tracking results check box */
	public JCheckBox trackResultsCheckBox;
	
	/** The trackspots results check box */
	public JCheckBox trackspotsResultsCheckBox;

	/** The contrast button. */
	JButton contrastButton;
	
	public DisplayPane() {
		super();

		originalImageCheckBox = new JCheckBox("Original image");
		backgroundImageCheckBox = new JCheckBox("Background image");
		processedImageCheckBox = new JCheckBox("Processed image");
		avgIntImgCheckBox = new JCheckBox("Average intensity image");
		trackingOverlayCheckBox = new JCheckBox("Overlay tracks");
		trackspotsCheckBox = new JCheckBox("Trackspots");
		invalidTracksCheckBox = new JCheckBox("Show invalid tracks");
		trackResultsCheckBox = new JCheckBox("Tracking results");
		trackspotsResultsCheckBox = new JCheckBox("Trackspot results");
		// This button is never disabled by updateStatus, unlike the checkboxes.
		contrastButton = new JButton("Brightness & Contrast");
	}
	
	/**
	 * Each checkbox is enabled only while the data it displays exists, based on the matching
	 * status bit. Disabling a box does not clear its tick.
	 */
	public void updateStatus(FNTDworkflow wf, WorkflowDialog wd) {
		originalImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0);
		backgroundImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0);
		processedImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);
		// The average intensity image is gated by the processed-image bit, the same as the
		// processed image.
		avgIntImgCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);

		// The overlay, trackspot and invalid-track views all require tracking to have run.
		trackingOverlayCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
		trackspotsCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
		invalidTracksCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);

		// The result views require evaluation, the last workflow step.
		trackResultsCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
		trackspotsResultsCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
	}
}

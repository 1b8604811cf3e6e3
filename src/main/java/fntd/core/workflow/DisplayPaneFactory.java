/*
 * Builds the "Display" panel of the workflow dialog: a titled pane of check boxes and one button,
 * where each box is wired to a listener that forwards toggles to the WorkflowDialog or the
 * FNTDworkflow. Image boxes call paired display/hide methods on the dialog, overlay boxes show,
 * hide or rebuild track overlays, and results boxes open or close result windows by title. Every
 * listener shares the same wf and wd references, so the dialog and workflow must be fully created
 * before the panel is used.
 */
package fntd.core.workflow;

import fntd.core.display.FNTDdisplay;

import ij.IJ;
import ij.WindowManager;
import ij.plugin.frame.PlugInFrame;
import ij.text.TextWindow;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class DisplayPaneFactory {
	
	/**
	 * Each call builds a new pane, and its listeners keep the wf and wd given here for as long as
	 * the pane lives.
	 */
	public DisplayPane displayPane(FNTDworkflow wf, WorkflowDialog wd) {
		DisplayPane displayPane = new DisplayPane();
		
		initDisplayPane(displayPane, wf, wd);
		
		return displayPane;
	}
	
	private void initDisplayPane(DisplayPane displayPane, FNTDworkflow wf, WorkflowDialog wd) {
		displayPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Display"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		// Zero rows with four columns lets the grid grow by rows as components are added. With the
		// order below, row one holds the four image boxes, row two the overlay, trackspots and
		// invalid-tracks boxes plus a filler, and row three the two results boxes, a filler and
		// the contrast button.
		displayPane.setLayout(new GridLayout(0, 4));
		
		// Uses an ActionListener, unlike its neighbours, so the listener checks the box's current
		// selection when the event fires rather than reading a state change.
		displayPane.originalImageCheckBox.addActionListener(new OriginalImageActionListener(displayPane, wf, wd));
		displayPane.add(displayPane.originalImageCheckBox);
		
		displayPane.backgroundImageCheckBox.addItemListener(new BackgroundImageItemListener(displayPane, wf, wd));
		displayPane.add(displayPane.backgroundImageCheckBox);
		
		displayPane.processedImageCheckBox.addItemListener(new ProcessedImageItemListener(displayPane, wf, wd));
		displayPane.add(displayPane.processedImageCheckBox);
		
		displayPane.avgIntImgCheckBox.addItemListener(new AverageIntensityImageItemListener(displayPane, wf, wd));
		displayPane.add(displayPane.avgIntImgCheckBox);
		
		displayPane.trackingOverlayCheckBox.addItemListener(new TracksItemListener(wf, wd));
		displayPane.add(displayPane.trackingOverlayCheckBox);
		
		// The box is ticked before its listener is registered, so this starting state does not
		// trigger an overlay rebuild.
		displayPane.trackspotsCheckBox.setSelected(true);
		displayPane.trackspotsCheckBox.addItemListener(new TrackspotsItemListener(wf,  wd));
		displayPane.add(displayPane.trackspotsCheckBox);

		// Trackspots and invalid tracks each get their own instance of the same listener; a change
		// to either rebuilds the overlays.
		displayPane.invalidTracksCheckBox.addItemListener(new TrackspotsItemListener(wf,  wd));
		displayPane.add(displayPane.invalidTracksCheckBox);

		// The empty label takes up the fourth cell so the results boxes start on a new grid row.
		displayPane.add(new JLabel(""));  // "Filler"

		displayPane.trackResultsCheckBox.addItemListener(new TrackResultsItemListener(wf, wd));
		displayPane.add(displayPane.trackResultsCheckBox);

		displayPane.trackspotsResultsCheckBox.addItemListener(new TrackspotResultsItemListener(wf, wd));
		displayPane.add(displayPane.trackspotsResultsCheckBox);
		
		displayPane.add(new JLabel(""));  // "Filler"

		// Opens ImageJ's own Brightness/Contrast tool, which works on whatever image is active in
		// ImageJ and not on a display chosen here.
		displayPane.contrastButton.addActionListener(arg0 -> {
			IJ.run("Brightness/Contrast...");
		});
		displayPane.add(displayPane.contrastButton);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	/// Private Classes

	/**
	 * Listener for the "Processed image" check box. Actual effects happen in WorkflowDialog
	 */
	private class ProcessedImageItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		DisplayPane parent;

		public ProcessedImageItemListener(DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
			this.parent = parent;
			this.wf = wf;
			this.wd = wd;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Selecting shows the processed image through the dialog and deselecting hides it; the
			// check box does nothing to the image itself.
			if (e.getStateChange() == ItemEvent.SELECTED)
				wd.displayProcessedImage(false, true, true);
			else
				wd.hideProcessedImage();
		}
	}

	/**
	 * Listener for the "Original image" check box. Actual effects happen in WorkflowDialog
	 */
	private class OriginalImageActionListener implements ActionListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		DisplayPane parent;

		public OriginalImageActionListener(DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
			this.parent = parent;
			this.wf = wf;
			this.wd = wd;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The state comes from the shared original-image box on parent, since an ActionEvent
			// has no selected or deselected state.
			if (parent.originalImageCheckBox.isSelected())
				wd.displayOriginalImage(false, true, true);
			else 
				wd.hideOriginalImage();
		}
	}

	/**
	 * Listener for the "Background image" check box. Actual effects happen in WorkflowDialog
	 */
	private class BackgroundImageItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		DisplayPane parent;

		public BackgroundImageItemListener(DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
			this.parent = parent;
			this.wf = wf;
			this.wd = wd;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) 
				wd.displayBackgroundImage(false, true, true);
			else
				wd.hideBackgroundImage();
		}
	}

	/**
	 * Listener for the "Average intensity image" check box. Actual effects happen in WorkflowDialog
	 */
	private class AverageIntensityImageItemListener implements ItemListener  {
		FNTDworkflow wf;
		WorkflowDialog wd;
		DisplayPane parent;
		
		public AverageIntensityImageItemListener(DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
			this.parent = parent;
			this.wf = wf;
			this.wd = wd;
		}
		
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED)
				wd.displayAvgIntImage(false, true, true);
			else
				wd.hideAvgIntImage();
		}
	}

	/**
	 * Listener for the "Overlay tracks" check box. Toggles the overlay on all visible displays of the WorkflowDialog
	 */
	private class TracksItemListener implements ItemListener  {
		FNTDworkflow wf;
		WorkflowDialog wd;
		
		public TracksItemListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}
		
		private void showOverlay(FNTDdisplay display, boolean show) {
			// Skips displays that were never created or are currently hidden, so toggling never
			// opens a window.
			if (display != null && display.isVisible())
				display.showOverlay(show);
		}
		/**
		 * Covers the four dialog displays in a fixed order; each is checked on its own, so any mix
		 * of open and closed displays works.
		 */
		private void showOverlays(boolean show) {
			showOverlay(wd.imgDisplay, show);
			showOverlay(wd.bimgDisplay, show);
			showOverlay(wd.nimgDisplay, show);
			showOverlay(wd.avgImgDisplay, show);
		}
		
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Overlays are built only when the processed-image display exists and has none
				// yet. When that display is null nothing is built, and only displays that already
				// have overlays can show them.
				if (wd.nimgDisplay != null && !wd.nimgDisplay.hasOverlays())
					wf.createOverlays(true);  // no overlays yet (results read from file): create them
				showOverlays(true);  // Show Overlay
			}
			else 
				showOverlays(false);  // Hide Overlay
		}
	}

	/**
	 * Listener for the "Trackspots" and "Show invalid tracks" checkboxes. Effects happen in workflow
	 */
	private class TrackspotsItemListener implements ItemListener  {
		FNTDworkflow wf;
		WorkflowDialog wd;
		
		public TrackspotsItemListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// The rebuild runs on both selection and deselection, so the workflow reads the
			// current box states itself and does not use the event.
			wf.createOverlays(true);
		}
	}

	private class TrackResultsItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		
		public TrackResultsItemListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}

		final String title = "Track results";
		
		@Override
		public void itemStateChanged(ItemEvent e) {
			// The same title is used to show and to find the window, so the two strings must stay
			// equal or closing will miss it.
			if (e.getStateChange() == ItemEvent.SELECTED)
				wd.tracksResults.show(title);
			else {
				// getFrame returns null when no window has this title; both instanceof checks then
				// fail and nothing is closed.
				Frame FR = WindowManager.getFrame(title);
				if (FR instanceof TextWindow) 
					((TextWindow)FR).close();
				else if (FR instanceof PlugInFrame)
					((PlugInFrame)FR).close();
			}
		}
	}

	private class TrackspotResultsItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;

		public TrackspotResultsItemListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}

		final String titleRaw  = "Trackspot Results (raw)";
		final String title     = "Trackspot Results (after correction)";

		@Override
		public void itemStateChanged(ItemEvent e) {
			// The raw and corrected trackspot tables open as two windows, each under its own
			// title.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				wd.trackspotsRawResults.show(titleRaw);
				wd.trackspotsResults.show(title);
			} else {
				// Each title is looked up and closed separately, so closing still works when only
				// one of the two windows is open.
				Frame FR = WindowManager.getFrame(titleRaw);
				if (FR instanceof TextWindow) 
					((TextWindow)FR).close();
				else if (FR instanceof PlugInFrame)
					((PlugInFrame)FR).close();
				FR = WindowManager.getFrame(title);
				if (FR instanceof TextWindow) 
					((TextWindow)FR).close();
				else if (FR instanceof PlugInFrame)
					((PlugInFrame)FR).close();
			}
		}
	}
}

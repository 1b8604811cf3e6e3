package fntd.core.workflow;

import fntd.core.display.FNTDdisplay;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.measure.ResultsTable;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * WorkflowDialog: GUI interface to run the FNTD workflow
 * and execute methods
 * 
 */
public class WorkflowDialog
	extends JFrame
{
	// ********************************************************************************************
	// Internal objects
	// ********************************************************************************************
	FNTDworkflow wf; /** FNTD workflow */
	int runNo = 0; /** run number */
	
	// displays
	FNTDdisplay imgDisplay = null; /** original image display */
	FNTDdisplay bimgDisplay = null; /** background image display */
	FNTDdisplay nimgDisplay = null; /** conditioned image display */
	FNTDdisplay avgImgDisplay = null; /** average intensity display */


	// ********************************************************************************************
	// Elements of workflow dialog
	// ********************************************************************************************
	// main panes
	StatusPane statusPane;
	OptionsPane optionsPane;
	ActionsPane actionsPane;
	DisplayPane displayPane;
	ButtonPane buttonPane;

	// update status
	PeriodicStatusUpdater periodicStatusUpdater = new PeriodicStatusUpdater(this);

	// constructor
	public WorkflowDialog() {
		super("FNTD Main Workflow");
	}


	/** periodic status updater */
	public class PeriodicStatusUpdater
			extends Thread {
		WorkflowDialog wd;
		
		public PeriodicStatusUpdater(WorkflowDialog wd) {
			this.wd = wd;
		}

		public void run() {
			while (true) {
				SwingUtilities.invokeLater(wd::updateStatus);
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					FNTDoutput.message("Main thread interruped", FNTDoutput.VERBOSE_NORMAL);
				}
			}
		}
	}

	/**
	 * Updates workflow dialog panes
	 */
	public void updateStatus() {
		statusPane.updateStatus(wf);
		optionsPane.updateStatus(wf);
		actionsPane.updateStatus(wf);
		displayPane.updateStatus(wf, this);
		buttonPane.updateStatus(wf);
	}

	/**
	 * Display or refresh original image
	 */
	public void displayOriginalImage(boolean refresh, boolean show, boolean toFront) {
		if(((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) !=0 )) {
			if(refresh || (imgDisplay == null))
				imgDisplay = new FNTDdisplay(wf.getOriginalImage());
			// whether image is displayed depends on checkbox status
			if(show) {
				imgDisplay.show(this.displayPane.originalImageCheckBox);
				if(toFront)
					imgDisplay.toFront();
			}
		}
	}

	/** hide original image */
	public void hideOriginalImage() {
		if(imgDisplay != null)
			imgDisplay.hide();
	}

	/**
	 * Display or refresh background image
	 */
	public void displayBackgroundImage(boolean refresh, boolean show, boolean toFront) {
		if(((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0 )) {
			if(refresh || (bimgDisplay == null))
				bimgDisplay = new FNTDdisplay(wf.getBackgroundImage());
			// whether image is displayed depends on checkbox status
			if(show) {
				bimgDisplay.show(this.displayPane.backgroundImageCheckBox);
				if(toFront)
					bimgDisplay.toFront();
			}
		}
	}

	/** hide background image */
	public void hideBackgroundImage() {
		if(bimgDisplay != null)
			bimgDisplay.hide();
	}

	/**
	 * Display or refresh conditioned image
	 */
	public void displayProcessedImage(boolean refresh, boolean show, boolean toFront) {
		if(((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0 )) {
			if(refresh || (nimgDisplay == null))
				nimgDisplay = new FNTDdisplay(wf.getProcessedImage());
			// whether image is displayed depends on checkbox status
			if(show) {
				nimgDisplay.show(this.displayPane.processedImageCheckBox);
				if(toFront)
					nimgDisplay.toFront();
			}
		}
	}

	/** hide processed image */
	public void hideProcessedImage() {
		if(nimgDisplay != null)
			nimgDisplay.hide();
	}

	/**
	 * Display or refresh AVG original image
	 */
	public void displayAvgIntImage(boolean refresh, boolean show, boolean toFront) {
		if(((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0 )) {
			if(wf.avgImg == null)
				wf.createAverageIntensityImage();
			if(refresh || (avgImgDisplay == null))
				avgImgDisplay = new FNTDdisplay(wf.avgImg);
			// whether image is displayed depends on checkbox status
			if(show) {
				avgImgDisplay.show(this.displayPane.avgIntImgCheckBox);
				if(toFront)
					avgImgDisplay.toFront();
			}
		}
	}

	/** hide average intensity image */
	public void hideAvgIntImage() {
		if(avgImgDisplay != null)
			avgImgDisplay.hide();
	}
	
	/**
	 * Set up or refresh track results table
	 */
	public boolean setupTrackResultsDisplay(boolean refresh) {
		if(((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) == 0 )) {
			return false;
		} else {
			if(refresh) {
				double[][] tr = wf.getTrackResults().getProperties();
				this.tracksResults.reset();
				for(int i = 0; i < tr[0].length; i++) {
					this.tracksResults.incrementCounter();
					for(int j = 0; j < tr.length; j++)
						this.tracksResults.addValue(TrackResults.getColumnName(j), tr[j][i]);
				}
			}
			return true;
		}
	}

	/**
	 * Display or refresh track results table
	 */
	public boolean displayTrackResults(boolean refresh) {
		if(!setupTrackResultsDisplay(refresh))
			return false;
		else {
			this.tracksResults.show("Track evaluation results");
			return true;
		}
	}

	/**
	 * Set up or refresh trackspot results raw table
	 */
	public boolean setupTrackspotResultsRawDisplay(boolean refresh) {
		if(((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) == 0 )) {
			return false;
		} else {
			if(refresh) {
				double[][] tr = this.wf.getTrackspotResultsRaw().getProperties();
				this.trackspotsRawResults.reset();
				for(int i = 0; i < tr[0].length; i++) {
					this.trackspotsRawResults.incrementCounter();
					for(int j = 0; j < tr.length; j++)
						this.trackspotsRawResults.addValue(TrackspotResults.getColumnName(j), tr[j][i]);
				}
			}
			return true;
		}
	}

	/**
	 * Display or refresh trackspot results raw table
	 */
	public boolean displayTrackspotResultsRaw(boolean refresh) {
		if(!setupTrackspotResultsRawDisplay(refresh))
			return false;
		else {
			this.trackspotsRawResults.show("Trackspot evaluation results (before corrections)");
			return true;
		}
	}

	/**
	 * Set up or refresh trackspot results table
	 */
	public boolean setupTrackspotResultsDisplay(boolean refresh) {
		if(((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) == 0 )) {
			return false;
		} else {
			if(refresh) {
				double[][] tr = wf.getTrackspotResults().getProperties();
				this.trackspotsResults.reset();
				for(int i = 0; i < tr[0].length; i++) {
					this.trackspotsResults.incrementCounter();
					for(int j = 0; j < tr.length; j++)
						this.trackspotsResults.addValue(TrackspotResults.getColumnName(j), tr[j][i]);
				}
			}
			return true;
		}
	}

	/**
	 * Display or refresh trackspot results table
	 */
	public boolean displayTrackspotResults(boolean refresh) {
		if(!setupTrackspotResultsDisplay(refresh))
			return false;
		else {
			this.trackspotsResults.show("Trackspot evaluation results");
			return true;
		}
	}
	
	
	public void closeAll() {
		
	}

	// results tables
	public ResultsTable trackspotsRawResults = new ResultsTable();
	public ResultsTable trackspotsResults = new ResultsTable();
	public ResultsTable tracksResults = new ResultsTable();

	// start options
	public static int START_SHOW_ORIGINAL_IMAGE = 1;
	public static int START_SHOW_PROCESSED_IMAGE = 2;
	public static int START_SHOW_TRACKS = 4;
	public static int START_SHOW_TRACK_RESULTS = 8;
	
	/**
	 * Process start options
	 * 
	 * @param wdStartOptions
	 */
	public void processStartOptions(int wdStartOptions) {
		if((wdStartOptions & WorkflowDialog.START_SHOW_ORIGINAL_IMAGE) != 0)
			this.displayPane.originalImageCheckBox.doClick();
		if((wdStartOptions & WorkflowDialog.START_SHOW_PROCESSED_IMAGE) != 0)
			this.displayPane.processedImageCheckBox.doClick();
	}
}

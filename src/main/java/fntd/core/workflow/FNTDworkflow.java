/*
 * Drives one FNTD image through pre-processing, background subtraction, track identification,
 * overlay creation and track evaluation. Each step is a background worker whose property-change
 * listener here stores the worker's result and then starts or enables the next step.
 * Pre-processing chains straight into background subtraction, and tracking chains straight into
 * overlay creation, while evaluation is started on its own. The status bits record which images,
 * options and results exist; listeners set these bits and wake run(), which blocks between steps
 * on a lock shared by all instances. When a dialog is attached, the same listeners also drive its
 * progress window, cursor, image displays, overlays and result tables.
 */
package fntd.core.workflow;

import fntd.core.display.FNTDdisplay;
import fntd.core.display.Overlays;
import fntd.core.io.FNTDresultsReader;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.OpenImage;
import fntd.core.misc.ImageIntensityAverager;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.workers.BackgroundSubtractor;
import fntd.core.workflow.workers.ImagePreProcessor;
import fntd.core.workflow.workers.OverlayCreator;
import fntd.core.workflow.workers.TrackEvaluator;
import fntd.core.workflow.workers.TrackProcessor;

import ij.ImagePlus;

import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * <p>
 * The FNTDworkflow contains methods to process, track, and evaluate a single
 * FNTD image.
 * </p>
 * <p>
 * The image is pre-processed first, followed by creating a background image
 * and then the final processed image. Tracks are then identified in the
 * processed image, overlays are created and the tracks are evaluated. Each
 * step runs in a background worker.
 * </p>
 */
public class FNTDworkflow {
	/**
	 * Status flags are distinct powers of two, so they combine with OR and are tested with AND;
	 * for example OPTIONS_PRESENT | ORIGINAL_IMAGE_PRESENT is 1 | 2 = 3, and 3 & TRACKED is 0.
	 */
	public static final int WORKFLOW_STATUS_EMPTY = 0;
	public static final int WORKFLOW_STATUS_OPTIONS_PRESENT = 1;
	public static final int WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT = 2;
	public static final int WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT = 4;
	public static final int WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT = 8;
	public static final int WORKFLOW_STATUS_TRACKED = 16;
	public static final int WORKFLOW_STATUS_EVALUATED = 32;

	/**
	 * Holds a combination of the flags above; worker listeners set bits on the event dispatch
	 * thread, and waitForStatus reads them under tpWaitLock.
	 */
	int status = WORKFLOW_STATUS_EMPTY;
	String sampleID = "";
	FNTDoptions options = null;
	/**
	 * The file-path constructor stores the same ImagePlus here and in nimg.
	 */
	ImagePlus img = null;
	/**
	 * pimg holds the pre-processed image only between the pre-processing and
	 * background-subtraction steps and is cleared afterwards; bimg is the background and nimg the
	 * final processed image.
	 */
	ImagePlus pimg = null, bimg = null, nimg = null;
	/**
	 * Intensity-averaged version of nimg, rebuilt each time background subtraction finishes.
	 */
	ImagePlus avgImg = null;
	/**
	 * Set on the original, background and processed image displays, while averagedImageOverlays go
	 * on the averaged-image display.
	 */
	Overlays regularImageOverlays = null;
	Overlays averagedImageOverlays = null;

	/**
	 * Tracks found by the tracking worker, from which the raw trackspot table is built.
	 */
	FNTDtrackSpots ft;
	/**
	 * Raw trackspots come from tracking; evaluation later replaces them and supplies the evaluated
	 * trackspots and tracks.
	 */
	TrackspotResults dfTrackspotsRaw, dfTrackspots;
	TrackResults dfTracks;

	/**
	 * Stays null unless runInteractively or WorkflowRunnable creates it; most interface updates in
	 * the listeners are guarded by a null check, so the workflow can also run without a dialog.
	 */
	private WorkflowDialog mainDialog;
	/** the error of a failed worker, which ends run()'s waits */
	private Exception workerError = null;
	private static final Object waitLockMainDialog = new Object();
	/**
	 * These locks are static, so one lock is shared by every workflow instance; a notifyAll from
	 * any instance wakes all waiters, which is why waitForStatus rechecks its own status in a
	 * loop.
	 */
	private static final Object tpWaitLock = new Object();
	private static final Object ocWaitLock = new Object();

	/**
	 * Progress window of the stage now running; each run method and the tracking listener replace
	 * it, and the listeners use whichever one is current.
	 */
	ProgressCommunicator pc;
	/**
	 * Workers of the current stages; each listener sets its worker to null once that worker is
	 * done.
	 */
	ImagePreProcessor ipp;
	BackgroundSubtractor bs;
	TrackProcessor tp;
	OverlayCreator oc;
	TrackEvaluator te;

	// ==============================================================================================
	// Constructors
	public FNTDworkflow(String sampleID, FNTDoptions options, ImagePlus img) {
		this.sampleID = sampleID;
		this.img = img;
		// Works on a new FNTDoptions built from the argument instead of on the caller's instance.
		this.options = new FNTDoptions(options);
		// Starts with an original image and options, so processing can begin at once; no results
		// exist yet.
		this.status = WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT
				| WORKFLOW_STATUS_OPTIONS_PRESENT;
	}

	/**
	 * Restores a workflow from a results reader, deriving the status bits from what the reader
	 * returns rather than assuming a fixed state.
	 */
	public FNTDworkflow(FNTDresultsReader resultsReader) {
		this.status = WORKFLOW_STATUS_EMPTY;
		this.sampleID = resultsReader.getSampleID();

		// The reader's image status decides the field: an original image goes to img, a processed
		// one to nimg, and any other status loads no image.
		switch (resultsReader.getImageStatus()) {
		case FNTDresultsWriter.IMAGE_STATUS_ORIGINAL:
			this.img = resultsReader.getImage();
			this.status |= WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT;
			break;
		case FNTDresultsWriter.IMAGE_STATUS_PROCESSED:
			this.nimg = resultsReader.getImage();
			this.status |= WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT;
			break;
		default:
			break;
		}

		this.options = resultsReader.getOptions();
		if (options != null)
			this.status |= WORKFLOW_STATUS_OPTIONS_PRESENT;

		this.dfTrackspotsRaw = resultsReader.getTrackspotsRaw();
		this.dfTrackspots = resultsReader.getTrackspots();
		this.dfTracks = resultsReader.getTracks();

		// Raw trackspots alone count as tracked, but evaluated needs all three tables; a reader
		// with only raw trackspots gives TRACKED without EVALUATED.
		if (dfTrackspotsRaw != null)
			this.status |= WORKFLOW_STATUS_TRACKED;
		if ((dfTrackspotsRaw != null) && (dfTrackspots != null)
				&& (dfTracks != null))
			this.status |= WORKFLOW_STATUS_EVALUATED;
	}

	/**
	 * Loads image, options and results from files; each read sits in its own try block, so a
	 * failure is reported and the later reads still run.
	 */
	public FNTDworkflow(String sampleID, String imageFilePath,
			String optionsFilePath, String resultsFilePath) {
		this.sampleID = sampleID;

		try {
			FNTDoutput.message("### Reading image...", FNTDoutput.VERBOSE_NORMAL);
			nimg = OpenImage.open(imageFilePath);
			// The one image serves as both original and processed image, and both bits are set
			// only after it has opened.
			img = nimg;
			this.status |= WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT
					| WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT;
		}

		catch (Exception ex) {
			FNTDoutput.error("Cannot open image (wrong file name?).");
		}

		try {
			options = new FNTDoptions(optionsFilePath);
			status |= WORKFLOW_STATUS_OPTIONS_PRESENT;
		} catch (Exception ex) {
			FNTDoutput.error("Cannot open options (wrong file name?).");
		}

		try {
			FNTDoutput.message("\n### Reading results...", FNTDoutput.VERBOSE_NORMAL);
			FNTDoutput.updateProgress(0.0);
			// The three tables are read from resultsFilePath plus fixed suffixes; progress starts
			// at 0, moves to 0.33 and 0.66 after the first two files, and finishes after the
			// third.
			dfTrackspotsRaw = new TrackspotResults(resultsFilePath
					+ "_TrackspotsRaw.csv", options);
			FNTDoutput.updateProgress(0.33);
			dfTrackspots = new TrackspotResults(resultsFilePath
					+ "_Trackspots.csv", options);
			FNTDoutput.updateProgress(0.66);
			dfTracks = new TrackResults(resultsFilePath + "_Tracks.csv",
					options);
			FNTDoutput.finishProgress();
		} catch (Exception ex) {
			FNTDoutput
					.error("Cannot open results (wrong file name or file(s) missing?).");
		}

		status |= WORKFLOW_STATUS_EVALUATED;
	}

	// ==============================================================================================
	// Getters, Setters
	public String getSampleID() {
		return this.sampleID;
	}

	public int getStatus() {
		return this.status;
	}

	public FNTDoptions getOptions() {
		return this.options;
	}

	public void setOptions(FNTDoptions newOptions) {
		// Stores the given reference as it is, unlike the first constructor, which builds a new
		// options object.
		this.options = newOptions;
	}

	public ImagePlus getOriginalImage() {
		return this.img;
	}

	public ImagePlus getProcessedImage() {
		return this.nimg;
	}

	public ImagePlus getBackgroundImage() {
		return this.bimg;
	}

	public TrackspotResults getTrackspotResults() {
		return this.dfTrackspots;
	}

	public TrackspotResults getTrackspotResultsRaw() {
		return this.dfTrackspotsRaw;
	}

	public TrackResults getTrackResults() {
		return this.dfTracks;
	}

	// ==============================================================================================
	// Methods
	public void run() throws IOException, InterruptedException,
			Exception {
		// wait for this run's workers, not for the status of an earlier one
		status &= ~(WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT | WORKFLOW_STATUS_TRACKED | WORKFLOW_STATUS_EVALUATED);
		// Cleared so that an error from an earlier run does not end this run's first wait.
		workerError = null;
		// Runs the stages in order, each followed by a wait for the bit its listener sets.
		// Listeners are notified on the event dispatch thread, so calling run() on that thread
		// would block them and the wait would never end.
		this.runProcessImage();
		waitForStatus(WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT);
		// The tracking listener still starts overlay creation here, but it wakes run() before the
		// overlays finish, so evaluation can overlap the overlay work.
		this.runTracking(false, false);
		waitForStatus(WORKFLOW_STATUS_TRACKED);
		this.runEvaluation();
		waitForStatus(WORKFLOW_STATUS_EVALUATED);
	}

	/** waits until a worker's listener has set the status bit, throws the error of a failed worker */
	private void waitForStatus(int statusBit) throws Exception {
		// Loops because the shared lock may be notified by other instances or woken spuriously;
		// the loop ends once this bit is set or a worker has recorded an error.
		synchronized (tpWaitLock) {
			while ((status & statusBit) == 0 && workerError == null)
				tpWaitLock.wait();
		}
		// The error goes to run()'s caller; for a failed tracking worker it is the exception from
		// get(), where a background failure arrives wrapped in an ExecutionException.
		if (workerError != null)
			throw workerError;
	}

	/** wakes up run() once a worker's listener has set the status */
	private void notifyStatus() {
		// Object.notifyAll requires the monitor to be held, so the lock is taken here; woken
		// waiters then recheck the status themselves.
		synchronized (tpWaitLock) {
			tpWaitLock.notifyAll();
		}
	}

	// =============================================================================================
	public void runProcessImage() {
		if ((status & WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0) {
			FNTDoutput.warning("Previously processed image will be overriden.");
		}
		if ((status & WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) == 0) {
			FNTDoutput
					.error("Cannot pre-process image: no (original) image present.");
		}
		if ((status & WORKFLOW_STATUS_OPTIONS_PRESENT) == 0) {
			FNTDoutput.error("Cannot pre-process image: no options present.");
		}

		// Only pre-processing is started here; its listener launches background subtraction, and
		// the processed-image bit is set only when that second worker is done.
		ipp = new ImagePreProcessor(img, options);
		pc = new ProgressCommunicatorFactory().progressCommunicator(
				"Processing image...", mainDialog);

		// The listener is attached before execute so that the STARTED state change is not missed.
		ipp.addPropertyChangeListener(new IPPPropertyChangeListener());
		ipp.execute();
	}

	// =============================================================================================
	void createAverageIntensityImage() {
		// Reads nimg through the getter, so it must run after nimg is set, as the
		// background-subtraction listener does.
		avgImg = ImageIntensityAverager.getImage(getProcessedImage());
	}

	// =============================================================================================
	class IPPPropertyChangeListener implements PropertyChangeListener {

		/**
		 * State changes chain to background subtraction, while progress and publish events update
		 * the dialog's progress window.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			System.out.println("Jetzt: " + event.getSource() + ", type: "
					+ event.getPropertyName());
			switch (event.getPropertyName()) {
			case "state":
				System.out.println("Source " + event.getSource() + ", event "
						+ event.getNewValue());
				// Only DONE and STARTED are handled; other state values are ignored.
				switch ((SwingWorker.StateValue) event.getNewValue()) {
				case DONE:
					// Pre-processing finished - now start background subtraction
					pimg = ipp.getProcessedImage();
					try {
						bs = new BackgroundSubtractor(pimg, options);
					} catch (InterruptedException ex) {
						Logger.getLogger(FNTDworkflow.class.getName()).log(
								Level.SEVERE, null, ex);
					}
					bs.addPropertyChangeListener(new BSPropertyChangeListener());
					bs.execute();
					ipp = null;
					break;
				case STARTED:
					if (mainDialog != null) {
						mainDialog.setCursor(Cursor
								.getPredefinedCursor(Cursor.WAIT_CURSOR));
						pc.setVisible(true);
					}
					break;
				}
				break;
			case "progress":
				if (mainDialog != null) {
					// The first progress value switches the bar from indeterminate to a value from
					// 0 to 100.
					pc.progressBar.setIndeterminate(false);
					pc.progressBar.setValue((Integer) event.getNewValue());
				}
				break;
			case "publish":
				FNTDworkerPublish wp = (FNTDworkerPublish) event.getNewValue();
				if (mainDialog != null) {
					// Publish types are bit flags tested one by one, so a single publish can
					// toggle the bar and set the message together.
					if ((wp.getType() & FNTDworkerPublish.TYPE_PROGRESS_OFF) != 0)
						pc.progressBar.setVisible(false);
					if ((wp.getType() & FNTDworkerPublish.TYPE_PROGRESS_ON) != 0)
						pc.progressBar.setVisible(true);
					if ((wp.getType() & FNTDworkerPublish.TYPE_MESSAGE) != 0)
						pc.messageLabel.setText(wp.getMessage());
				}
				break;
			}
		}
	}

	// =============================================================================================
	class WorkflowRunnable implements Runnable {
		FNTDworkflow wf;

		public WorkflowRunnable(FNTDworkflow wf) {
			this.wf = wf;
		}

		@Override
		public void run() {
			// The dialog is built for wf but stored in the enclosing instance's mainDialog, which
			// that instance's listeners then use.
			try {
				mainDialog = new WorkflowDialogFactory()
						.workflowDialog(wf, WorkflowDialog.START_SHOW_ORIGINAL_IMAGE);
			} catch (InterruptedException ex) {
				Logger.getLogger(FNTDworkflow.class.getName()).log(Level.SEVERE,
						null, ex);
			}
			mainDialog.setVisible(true);
		}
	}

	// =============================================================================================
	class BSPropertyChangeListener implements PropertyChangeListener {

		/**
		 * Has no STARTED case because the progress window opened when pre-processing started is
		 * still showing.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			switch (event.getPropertyName()) {
			case "state":
				switch ((SwingWorker.StateValue) event.getNewValue()) {
				case DONE:
					// Closes the progress window opened at pre-processing start, then stores both
					// result images before building the averaged image from nimg.
					pc.setVisible(false);
					nimg = bs.getProcessedImage();
					bimg = bs.getBackgroundImage();
					createAverageIntensityImage();

					// Both bits are set before the dialog refresh and before run() is woken.
					status |= WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT;
					status |= WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT;

					if (mainDialog != null) {
						mainDialog.runNo++;
						mainDialog.updateStatus();
						mainDialog.displayOriginalImage(true, false, false);
						mainDialog.displayBackgroundImage(true, false, false);
						mainDialog.displayProcessedImage(true, mainDialog.displayPane.processedImageCheckBox.isSelected(), false);
						mainDialog.displayAvgIntImage(true, false, false);

						// doClick runs the box's action rather than only setting its state, so the
						// processed image is shown if it was hidden.
						if (!mainDialog.displayPane.processedImageCheckBox
								.isSelected())
							mainDialog.displayPane.processedImageCheckBox
									.doClick();
					}

					if (mainDialog != null) {
						mainDialog.setCursor(Cursor
								.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
					// The intermediate image and the worker are dropped before run() is woken,
					// which then starts tracking.
					pimg = null;
					bs = null;
					notifyStatus();
					break;
				}
				break;
			case "progress":
				if (mainDialog != null) {
					pc.progressBar.setIndeterminate(false);
					pc.progressBar.setValue((Integer) event.getNewValue());
				}
				break;
			case "publish":
				FNTDworkerPublish wp = (FNTDworkerPublish) event.getNewValue();
				if (mainDialog != null) {
					if ((wp.getType() & FNTDworkerPublish.TYPE_PROGRESS_OFF) != 0)
						pc.progressBar.setVisible(false);
					if ((wp.getType() & FNTDworkerPublish.TYPE_PROGRESS_ON) != 0)
						pc.progressBar.setVisible(true);
					if ((wp.getType() & FNTDworkerPublish.TYPE_MESSAGE) != 0)
						pc.messageLabel.setText(wp.getMessage());
				}
				break;
			}

		}

	}

	// =============================================================================================
	public void runTracking(boolean createOverlays, boolean addOverlays)
			throws InterruptedException, Exception {
		if ((status & WORKFLOW_STATUS_TRACKED) != 0) {
			FNTDoutput.warning("Overriding previous tracking data.");
		}
		if ((status & WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) == 0) {
			FNTDoutput.error("Cannot track: no processed image present");
		}
		if ((status & WORKFLOW_STATUS_OPTIONS_PRESENT) == 0) {
			FNTDoutput.error("Cannot track: no options present");
		}

		// Cleared so that an error from an earlier tracking run does not end a new wait.
		workerError = null;
		// Tracks are searched in nimg, the background-subtracted image.
		tp = new TrackProcessor(nimg, options);
		pc = new ProgressCommunicatorFactory().progressCommunicator(
				"Identifying tracks...", mainDialog);

		// addOverlays is passed on to the overlay step that this listener starts once tracking is
		// done.
		tp.addPropertyChangeListener(new TPPropertyChangeListener(
				createOverlays, addOverlays));
		tp.execute();
	}

	// =============================================================================================
	class TPPropertyChangeListener implements PropertyChangeListener {
		final boolean createOverlays;
		final boolean addOverlays;

		public TPPropertyChangeListener(boolean createOverlays,
				boolean addOverlays) {
			this.createOverlays = createOverlays;
			this.addOverlays = addOverlays;
		}

		/**
		 * On DONE it records either the tracks or the error, then wakes run() at once or first
		 * starts overlay creation.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			switch (event.getPropertyName()) {
			case "state":
				switch ((SwingWorker.StateValue) event.getNewValue()) {
				case DONE:
					pc.setVisible(false);
					try {
						// get() rethrows a cancellation as CancellationException and a background
						// failure wrapped in ExecutionException, and either one is kept in
						// workerError.
						tp.get(); // throws the tracking worker's error
						ft = tp.getResultingTracks();
						// The raw table is built from the found tracks and the options; the three
						// further arguments are null.
						dfTrackspotsRaw = new TrackspotResults(ft, options,
								null, null, null);

						// TRACKED is set only when get() succeeded.
						status |= WORKFLOW_STATUS_TRACKED;

						if (mainDialog != null) {
							mainDialog.updateStatus();

							if (!mainDialog.displayPane.processedImageCheckBox
									.isSelected())
								mainDialog.displayPane.processedImageCheckBox
										.doClick();
						}

					} catch (CancellationException e) {
						System.out.println("Cancelled!");
						workerError = e;
					} catch (Exception e) {
						FNTDoutput.error("Tracking failed: " + e);
						workerError = e;
					}

					if (mainDialog != null) {
						mainDialog.setCursor(Cursor
								.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
					tp = null;
					// After a failure no overlays are built; run() is woken, and its waitForStatus
					// throws the recorded error.
					if (workerError != null) {
						// no tracks: no overlays; run() stops waiting
						notifyStatus();
						break;
					}

					// Track processing is finished - now start overlay creation
					oc = new OverlayCreator(dfTrackspotsRaw, true, false);
					pc = new ProgressCommunicatorFactory()
							.progressCommunicator("Creating Overlays...",
									mainDialog);

					oc.addPropertyChangeListener(new OCPropertyChangeListener(
							addOverlays));
					oc.execute();
					// run() is woken right after the overlay worker starts, not when it ends, so
					// overlays may still be in progress when evaluation begins.
					notifyStatus();

					break;
				case STARTED:
					if (mainDialog != null) {
						mainDialog
								.setCursor(Cursor
										.getPredefinedCursor(Cursor.WAIT_CURSOR));
						pc.setVisible(true);
					}
					break;
				}
				break;
			case "progress":
				if (mainDialog != null) {
					pc.progressBar.setIndeterminate(false);
					pc.progressBar.setValue((Integer) event.getNewValue());
				}
				break;
			case "publish":
				FNTDworkerPublish wp = (FNTDworkerPublish) event.getNewValue();
				if (mainDialog != null) {
					if ((wp.getType() & FNTDworkerPublish.TYPE_PROGRESS_OFF) != 0)
						pc.progressBar.setVisible(false);
					if ((wp.getType() & FNTDworkerPublish.TYPE_PROGRESS_ON) != 0)
						pc.progressBar.setVisible(true);
					if ((wp.getType() & FNTDworkerPublish.TYPE_MESSAGE) != 0)
						pc.messageLabel.setText(wp.getMessage());
				}
				break;
			}
		}
	}

	// =============================================================================================
	public void createOverlays(boolean addOverlays) {
		if ((status & WORKFLOW_STATUS_TRACKED) == 0) {
			FNTDoutput.error("No track information.");
		}

		// The checkbox states are read from the dialog, so this method needs mainDialog to exist.
		oc = new OverlayCreator(dfTrackspotsRaw,
				mainDialog.displayPane.trackspotsCheckBox.isSelected(),
				mainDialog.displayPane.invalidTracksCheckBox.isSelected());
		pc = new ProgressCommunicatorFactory().progressCommunicator(
				"Creating overlays...", mainDialog);

		oc.addPropertyChangeListener(new OCPropertyChangeListener(addOverlays));
		oc.execute();
	}

	// =============================================================================================
	class OCPropertyChangeListener implements PropertyChangeListener {
		final boolean addOverlays;

		public OCPropertyChangeListener(boolean addOverlays) {
			this.addOverlays = addOverlays;
		}

		/** sets the overlays on a display if it exists */
		private void setOverlays(FNTDdisplay display, Overlays overlays) {
			if (display != null)
				display.setOverlays(overlays);
		}

		/**
		 * Overlay failures are only printed here; neither status nor workerError changes.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			switch (event.getPropertyName()) {
			case "state":
				switch ((SwingWorker.StateValue) event.getNewValue()) {
				case DONE:
					pc.setVisible(false);
					try {
						// Both overlay sets are kept on the workflow even when they are not shown.
						regularImageOverlays = oc.getRegularImageOverlay();
						averagedImageOverlays = oc.getAveragedImageOverlay();

						if (addOverlays && mainDialog != null) {
							setOverlays(mainDialog.imgDisplay, regularImageOverlays);
							setOverlays(mainDialog.bimgDisplay, regularImageOverlays);
							setOverlays(mainDialog.nimgDisplay, regularImageOverlays);
							setOverlays(mainDialog.avgImgDisplay, averagedImageOverlays);
						}

					} catch (CancellationException e) {
						System.out.println("Cancelled!");
					} catch (Exception e) {
						System.out.println("Failed!");
					}

					if (mainDialog != null) {
						mainDialog
								.setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
					oc = null;

					// With addOverlays, the tracking overlay box is ticked by a click so the
					// overlays become visible; this part needs mainDialog.
					if (addOverlays) {
						setOverlays(mainDialog.imgDisplay, regularImageOverlays);
						setOverlays(mainDialog.bimgDisplay, regularImageOverlays);
						setOverlays(mainDialog.nimgDisplay, regularImageOverlays);
						setOverlays(mainDialog.avgImgDisplay, averagedImageOverlays);

						if (!mainDialog.displayPane.trackingOverlayCheckBox
								.isSelected())
							mainDialog.displayPane.trackingOverlayCheckBox
									.doClick();
					}

					break;
				case STARTED:
					if (mainDialog != null) {
						mainDialog
								.setCursor(Cursor
										.getPredefinedCursor(Cursor.WAIT_CURSOR));
						pc.setVisible(true);
					}
					break;
				}
				break;
			case "progress":
				if (mainDialog != null) {
					pc.progressBar.setIndeterminate(false);
					pc.progressBar.setValue((Integer) event.getNewValue());
				}
				break;
			case "publish":
				FNTDworkerPublish wp = (FNTDworkerPublish) event.getNewValue();
				if (mainDialog != null) {
					if ((wp.getType() & FNTDworkerPublish.TYPE_PROGRESS_OFF) != 0)
						pc.progressBar.setVisible(false);
					if ((wp.getType() & FNTDworkerPublish.TYPE_PROGRESS_ON) != 0)
						pc.progressBar.setVisible(true);
					if ((wp.getType() & FNTDworkerPublish.TYPE_MESSAGE) != 0)
						pc.messageLabel.setText(wp.getMessage());
				}
				break;
			}
		}
	}

	// =============================================================================================
	public void runEvaluation() throws InterruptedException,
			IOException {

		if ((status & WORKFLOW_STATUS_TRACKED) == 0) {
			FNTDoutput.error("No tracking data present, cannot evaluate.");
		}
		if ((status & WORKFLOW_STATUS_EVALUATED) != 0) {
			FNTDoutput.warning("Overriding previous tracking data.");
		}

		// bimg is set only by background subtraction, so it is null for workflows built from files
		// or from a reader.
		te = new TrackEvaluator(dfTrackspotsRaw, options, img, bimg, nimg);
		pc = new ProgressCommunicatorFactory().progressCommunicator(
				"Evaluating tracks...", mainDialog);

		te.addPropertyChangeListener(new TEPropertyChangeListener());
		te.execute();
	}

	// =============================================================================================
	class TEPropertyChangeListener implements PropertyChangeListener {
		public TEPropertyChangeListener() {

		}

		/**
		 * Debug output for every event; for publish events the message is printed in place of the
		 * object.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			System.out.print("Jetzt: " + event.getSource() + ", type: "
					+ event.getPropertyName());
			if (event.getNewValue() instanceof FNTDworkerPublish) {
				FNTDworkerPublish wp2 = (FNTDworkerPublish) event.getNewValue();
				System.out.println(", value" + wp2.getMessage());
			} else {
				System.out.println(", value" + event.getNewValue().toString());
			}
			switch (event.getPropertyName()) {
			case "state":
				switch ((SwingWorker.StateValue) event.getNewValue()) {
				case DONE:
					pc.setVisible(false);

					// EVALUATED is set before the tables are replaced and before run() is woken.
					status |= WORKFLOW_STATUS_EVALUATED;

					// The evaluator's tables replace all three, including the raw trackspots built
					// during tracking.
					dfTrackspotsRaw = te.getdfTrackspotsRaw();
					dfTrackspots = te.getdfTrackspots();
					dfTracks = te.getdfTracks();

					if (mainDialog != null) {
						// Tables are stored column-wise: [column][row]
						double[][] dfTrackspotsTableRaw = dfTrackspotsRaw
								.getProperties();
						mainDialog.trackspotsRawResults.reset();

						// The outer loop walks rows, taking the row count from column 0, and the
						// inner loop adds one value per column; with 3 columns of 5 rows each, 5
						// rows of 3 values are added. At least one column is needed.
						for (int i = 0; i < dfTrackspotsTableRaw[0].length; i++) {
							mainDialog.trackspotsRawResults.incrementCounter();
							for (int j = 0; j < dfTrackspotsTableRaw.length; j++) {
								mainDialog.trackspotsRawResults.addValue(
										TrackspotResults.getColumnName(j),
										dfTrackspotsTableRaw[j][i]);
							}

						}

						// The track and trackspot tables are copied into the dialog the same way,
						// each with its own column names.
						double[][] dfTracksTable = dfTracks.getProperties();
						mainDialog.tracksResults.reset();

						for (int i = 0; i < dfTracksTable[0].length; i++) {
							mainDialog.tracksResults.incrementCounter();
							for (int j = 0; j < dfTracksTable.length; j++) {
								mainDialog.tracksResults.addValue(
										TrackResults.getColumnName(j),
										dfTracksTable[j][i]);
							}

						}

						double[][] dfTrackspotsTable = dfTrackspots
								.getProperties();
						mainDialog.trackspotsResults.reset();

						for (int i = 0; i < dfTrackspotsTable[0].length; i++) {
							mainDialog.trackspotsResults.incrementCounter();
							for (int j = 0; j < dfTrackspotsTable.length; j++) {
								mainDialog.trackspotsResults.addValue(
										TrackspotResults.getColumnName(j),
										dfTrackspotsTable[j][i]);
							}

						}

						mainDialog.updateStatus();

						// ticked tables are closed and shown again with the new rows
						if (mainDialog.displayPane.trackResultsCheckBox
								.isSelected())
							mainDialog.displayPane.trackResultsCheckBox
									.doClick();
						// This click leaves the track box ticked in both cases, whether it was
						// unticked just above or unticked from the start, so the track table is
						// always shown afterwards; the trackspot table below is refreshed only
						// when it was already shown.
						mainDialog.displayPane.trackResultsCheckBox.doClick();
						if (mainDialog.displayPane.trackspotsResultsCheckBox
								.isSelected()) {
							mainDialog.displayPane.trackspotsResultsCheckBox
									.doClick();
							mainDialog.displayPane.trackspotsResultsCheckBox
									.doClick();
						}
					}

					if (mainDialog != null) {
						mainDialog
								.setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
					te = null;
					// Waking run() here lets its final wait return.
					notifyStatus();

					break;
				case STARTED:
					if (mainDialog != null) {
						mainDialog
								.setCursor(Cursor
										.getPredefinedCursor(Cursor.WAIT_CURSOR));
						pc.setVisible(true);
					}
					break;
				}
				break;
			case "progress":
				if (mainDialog != null) {
					pc.progressBar.setIndeterminate(false);
					pc.progressBar.setValue((Integer) event.getNewValue());
				}
				break;
			case "publish":
				FNTDworkerPublish wp = (FNTDworkerPublish) event.getNewValue();
				if (mainDialog != null) {
					if ((wp.getType() & FNTDworkerPublish.TYPE_PROGRESS_OFF) != 0)
						pc.progressBar.setVisible(false);
					if ((wp.getType() & FNTDworkerPublish.TYPE_PROGRESS_ON) != 0)
						pc.progressBar.setVisible(true);
					if ((wp.getType() & FNTDworkerPublish.TYPE_MESSAGE) != 0)
						pc.messageLabel.setText(wp.getMessage());
				}
				break;
			default:
				break;
			}

		}

	}

	// =============================================================================================
	public boolean runInteractively(int wdStartOptions)
			throws InterruptedException {
		// Creates the dialog with the given start options and shows it, so from then on the
		// listeners update it; the method always returns false.
		mainDialog = new WorkflowDialogFactory().workflowDialog(this,
				wdStartOptions);
		mainDialog.setVisible(true);
		return false;
	}
}

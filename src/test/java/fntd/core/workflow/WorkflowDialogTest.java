/*
 * Drives the workflow window as a user would. Buttons are clicked on the event thread, or on a
 * thread of their own when they open a dialog or file chooser the test must answer. Each step
 * waits on indicators, check boxes or the workflow's worker fields before asserting. Results are
 * checked as window contents, overlay sizes, table line counts and the saved .fntd file. After
 * each test every ImageJ and AWT window is closed, so the next starts with none.
 */
package fntd.core.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fntd.TestImages;
import fntd.core.io.FNTDresultsReader;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.SaveImage;
import fntd.core.options.FNTDoptions;
import fntd.interfaces.Standalone;

import ij.Macro;
import ij.WindowManager;
import ij.text.TextWindow;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The workflow window driven through its buttons and check boxes.
 */
class WorkflowDialogTest {

	@TempDir
	Path dir;

	@AfterEach
	void closeWindows() {
		closeAll();
	}

	/**
	 * ImageJ's windows first, then every AWT window left, including hidden dialogs.
	 */
	static void closeAll() {
		WindowManager.closeAllWindows();
		for (java.awt.Window w : java.awt.Window.getWindows())
			w.dispose();
	}

	static WorkflowDialog open(FNTDworkflow wf, int startOptions) throws Exception {
		wf.runInteractively(startOptions);
		return TestImages.waitForWindow(WorkflowDialog.class);
	}

	static void click(AbstractButton b) throws Exception {
		// invokeAndWait returns only after the click and all it does synchronously on the event
		// thread.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/** clicks a button on a thread of its own, with ImageJ macro options answering its file dialog */
	static Thread clickAside(AbstractButton b, String path) {
		// The click runs off the event thread, so the test can answer the dialogs it opens while
		// it blocks.
		Thread t = new Thread(() -> {
			if (path != null)
				Macro.setOptions(Thread.currentThread(), "path=[" + path + "]");
			b.doClick();
		}, "Run$_test");
		t.start();
		return t;
	}

	static boolean green(IndicatorPane p) {
		return p.indicatorLabel.getForeground().equals(Color.green);
	}

	/** the line count of a shown results table */
	static int lines(String title) {
		return ((TextWindow) WindowManager.getFrame(title)).getTextPanel().getLineCount();
	}

	@Test
	void actionsDisplayAndResults() throws Exception {
		// as `process -x` opens it
		String image = dir.resolve("tracks.tif").toString(), options = dir.resolve("options.xml").toString();
		SaveImage.saveTIFF(TestImages.tracks(), image);
		TestImages.options().saveAsXML(options);
		Standalone.main(new String[] { "process", "-s", "WF", "-i", image, "-o", options, "-x" });
		WorkflowDialog wd = TestImages.waitForWindow(WorkflowDialog.class);
		assertTrue(wd.imgDisplay.img.isVisible());
		// Before processing, the net image indicator is not green and tracking cannot start.
		assertFalse(green(wd.statusPane.nimgIndicator));
		assertFalse(wd.actionsPane.trackButton.isEnabled());

		click(wd.actionsPane.processButton);
		TestImages.waitFor(() -> wd.nimgDisplay != null && wd.nimgDisplay.img.isVisible());
		// Processing shows the net image first, then marks the background done and enables
		// tracking.
		TestImages.waitFor(() -> green(wd.statusPane.bimgIndicator) && wd.actionsPane.trackButton.isEnabled());
		click(wd.displayPane.backgroundImageCheckBox);
		click(wd.displayPane.avgIntImgCheckBox);
		assertTrue(wd.bimgDisplay.img.isVisible());
		// Same base as in the image: about 10 + 0.05 * 31.5 = 11.575.
		assertEquals(10 + 0.05 * 31.5, wd.bimgDisplay.img.getStatistics().mean, 0.5);
		// average intensity image: the frames become slices
		assertEquals(4, wd.avgImgDisplay.img.getNSlices());

		click(wd.actionsPane.trackButton);
		TestImages.waitFor(() -> wd.displayPane.trackingOverlayCheckBox.isSelected());
		assertTrue(green(wd.statusPane.trackedIndicator));
		wd.nimgDisplay.img.setPosition(1, 1, 1);
		wd.nimgDisplay.setSliceOverlay();
		// slice 1 of frame 1: trackspots of tracks A and B, and their 9 + 8 links
		assertEquals(19, wd.nimgDisplay.img.getOverlay().size());
		click(wd.displayPane.trackspotsCheckBox);
		// Hiding the two trackspots leaves the 17 links.
		TestImages.waitFor(() -> wd.nimgDisplay.img.getOverlay().size() == 17);
		click(wd.displayPane.invalidTracksCheckBox);
		TestImages.waitFor(() -> wd.nimgDisplay.img.getOverlay().size() == 18); // track C's link
		click(wd.displayPane.trackingOverlayCheckBox);
		assertTrue(wd.nimgDisplay.img.getHideOverlay());
		click(wd.displayPane.trackingOverlayCheckBox);
		assertFalse(wd.nimgDisplay.img.getHideOverlay());

		click(wd.actionsPane.evaluateButton);
		TestImages.waitFor(() -> wd.displayPane.trackResultsCheckBox.isSelected());
		assertTrue(green(wd.statusPane.evaluatedIndicator));
		assertEquals(3, wd.tracksResults.size());
		// 29 trackspots after correction, A's 10, B's 9 and D's 10; the 32 raw ones add C's two
		// spots and the lone spot.
		assertEquals(29, wd.trackspotsResults.size());
		assertEquals(32, wd.trackspotsRawResults.size());
		assertNotNull(WindowManager.getWindow("Track results"));
		click(wd.displayPane.trackspotsResultsCheckBox);
		assertNotNull(WindowManager.getWindow("Trackspot Results (raw)"));

		// a second evaluation, with track B (9 spots) too short, refills the shown tables
		wd.wf.getOptions().linkerOptions.minTrackspots = 10;
		click(wd.actionsPane.trackButton);
		// Waits for the tracking worker to clear, flushes the event queue so its completion
		// handling runs, then waits for the overlay worker before evaluating.
		TestImages.waitFor(() -> wd.wf.tp == null);
		SwingUtilities.invokeAndWait(() -> {});
		TestImages.waitFor(() -> wd.wf.oc == null);
		click(wd.actionsPane.evaluateButton);
		TestImages.waitFor(() -> wd.wf.te == null);
		// Track results now list A and D, and the trackspot table their 10 + 10 spots.
		assertEquals(2, lines("Track results"));
		assertEquals(20, lines("Trackspot Results (after correction)"));
		assertTrue(wd.displayPane.trackResultsCheckBox.isSelected());

		click(wd.displayPane.contrastButton);
		TestImages.waitFor(() -> WindowManager.getWindow("B&C") != null);

		String file = dir.resolve("WF.fntd").toString();
		// The save button's file dialog is answered by the macro path, and the window closes.
		clickAside(wd.buttonPane.saveAndExitButton, file).join();
		assertFalse(wd.isDisplayable());
		FNTDresultsReader reader = new FNTDresultsReader(file);
		// The first property array has one entry per track: A and D.
		assertEquals(2, reader.getTracks().getProperties()[0].length);
		assertEquals(5, reader.getOptions().trackerOptions.threshold);
	}

	@Test
	void optionsButtons() throws Exception {
		FNTDworkflow wf = new FNTDworkflow("WF", new FNTDoptions(), TestImages.tracks());
		WorkflowDialog wd = open(wf, 0);

		// Each options dialog's first numeric field sets one option: the radius, the maximum
		// displacement, the background window size.
		Thread t = clickAside(wd.optionsPane.trackingOptionsButton, null);
		TestImages.answerDialog("4", true);
		t.join();
		assertEquals(4, wf.getOptions().trackerOptions.radius);
		t = clickAside(wd.optionsPane.linkerOptionsButton, null);
		TestImages.answerDialog("6", true);
		t.join();
		assertEquals(6, wf.getOptions().linkerOptions.maxDisplacement);
		t = clickAside(wd.optionsPane.allOptionsButton, null);
		TestImages.answerDialog("30", true);
		t.join();
		assertEquals(30, wf.getOptions().correctionOptions.backgroundWindowSize);

		String file = dir.resolve("saved.xml").toString();
		clickAside(wd.optionsPane.saveOptionsButton, file).join();
		assertEquals(4, new FNTDoptions(file).trackerOptions.radius);

		// Reset asks for confirmation; Yes restores the default radius of 3.
		Thread reset = clickAside(wd.optionsPane.resetOptionsButton, null);
		TestImages.answerOptionDialog("Yes");
		reset.join();
		assertEquals(3, wf.getOptions().trackerOptions.radius);

		// Loading the saved file brings the window size from the default 20 back to 30.
		clickAside(wd.optionsPane.loadOptionsButton, file).join();
		assertEquals(30, wf.getOptions().correctionOptions.backgroundWindowSize);

		click(wd.buttonPane.exitButton);
		assertFalse(wd.isDisplayable());
		// The saved options file is still there after exiting.
		assertTrue(Files.exists(Path.of(file)));
	}

	@Test
	void rerunAndResultsWithoutImage() throws Exception {
		// a second run waits for its own workers
		FNTDworkflow wf = new FNTDworkflow("R", TestImages.options(), TestImages.tracks());
		// Two runs in a row on one workflow; the second must leave no evaluation worker behind.
		wf.run();
		wf.run();
		assertNull(wf.te);
		// A, B and D, as in the other tests.
		assertEquals(3, wf.getTrackResults().getProperties()[0].length);

		// results from unpacked files whose image is missing, as `view -s` reads them
		String id = dir.resolve("R").toString(), options = dir.resolve("options.xml").toString();
		TestImages.options().saveAsXML(options);
		wf.getTrackspotResultsRaw().saveToCSV(id + "_TrackspotsRaw.csv");
		wf.getTrackspotResults().saveToCSV(id + "_Trackspots.csv");
		wf.getTrackResults().saveToCSV(id + "_Tracks.csv");
		// Built from a missing image path, the options file and the prefix of the three CSV files.
		FNTDworkflow read = new FNTDworkflow("R", dir.resolve("missing.tif").toString(), options, id);
		String file = dir.resolve("R.fntd").toString();
		new FNTDresultsWriter(read).save(file);
		FNTDresultsReader reader = new FNTDresultsReader(file);
		// No image is stored, but the tracks read from the CSV files are.
		assertEquals(FNTDresultsWriter.IMAGE_STATUS_NONE, reader.getImageStatus());
		assertEquals(3, reader.getTracks().getProperties()[0].length);

		// tracking fails without an image: no overlays of the old results
		read.runTracking(false, false);
		TestImages.waitFor(() -> read.tp == null);
		// An empty task: returns once the events queued before it have run.
		SwingUtilities.invokeAndWait(() -> {});
		TestImages.waitFor(() -> read.oc == null);
		assertNull(read.regularImageOverlays);
	}
}

/*
 * Starts each plugin on its own thread with a chosen current image and, where it asks for a file,
 * macro options naming the path. The test thread then answers the plugin's dialogs and checks the
 * windows, options and stored preferences it leaves behind. ImageJ's preferences persist from test
 * to test, and closeWindows disposes every window after each one.
 */
package fntd.core.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fntd.TestImages;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.options.FNTDoptions;
import fntd.interfaces.imagej.Analysis_;
import fntd.interfaces.imagej.SubtractBackground_;
import fntd.interfaces.imagej.View_;

import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.GenericDialog;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.event.ActionEvent;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ImageJ plugins, run as ImageJ runs them: on the current image, in a
 * thread of their own.
 */
class PluginsTest {

	@TempDir
	Path dir;

	@AfterEach
	void closeWindows() {
		WorkflowDialogTest.closeAll();
	}

	/**
	 * Runs with no current image, for plugins that only open a file.
	 */
	static Thread runPlugin(Runnable plugin, String path) {
		return runPlugin(plugin, path, null);
	}

	/** runs a plugin as ImageJ does, with imp as the current image and macro options answering its file dialog */
	static Thread runPlugin(Runnable plugin, String path, ImagePlus imp) {
		Thread t = new Thread(() -> {
			// The current image is set for this thread only, as ImageJ does for a plugin it runs.
			WindowManager.setTempCurrentImage(imp);
			if (path != null)
				Macro.setOptions(Thread.currentThread(), "path=[" + path + "]");
			plugin.run();
		}, "Run$_plugin");
		t.start();
		return t;
	}

	@Test
	void analysisOpensTheWorkflowWithTheChosenOptions() throws Exception {
		ImagePlus imp = TestImages.tracks();
		FNTDoptions stored = new FNTDoptions();
		stored.trackerOptions.radius = 5;
		stored.toPrefs();
		Thread t = runPlugin(() -> new Analysis_().run(""), null, imp);
		// Prefs hold radius 5, and choosing ImageJ's save settings must start the workflow with
		// them.
		TestImages.answerOptionDialog("ImageJ's save settings");
		WorkflowDialog wd = TestImages.waitForWindow(WorkflowDialog.class);
		t.join();
		assertEquals(5, wd.wf.getOptions().trackerOptions.radius);
		TestImages.waitFor(() -> wd.imgDisplay != null && wd.imgDisplay.img.isVisible());
		wd.dispose();

		String file = dir.resolve("o.xml").toString();
		TestImages.options().saveAsXML(file);
		t = runPlugin(() -> new Analysis_().run(""), file, imp);
		TestImages.answerOptionDialog("Load option file");
		t.join();
		// The file holds TestImages.options(), whose threshold is 5.
		assertEquals(5, TestImages.waitForWindow(WorkflowDialog.class).wf.getOptions().trackerOptions.threshold);
		// the options the workflow started with are stored for the next call
		assertEquals(5, new FNTDoptions(true).trackerOptions.threshold);

		// an option file that cannot be read: no workflow
		WorkflowDialogTest.closeAll();
		// A one-element array lets the lambda hand back anything the plugin throws, which on its
		// own thread would not fail the test.
		Throwable[] thrown = new Throwable[1];
		t = runPlugin(() -> {
			try {
				new Analysis_().run("");
			} catch (Throwable e) {
				thrown[0] = e;
			}
		}, dir.resolve("missing.xml").toString(), imp);
		TestImages.answerOptionDialog("Load option file");
		t.join();
		// A file that cannot be read must end the plugin without an exception.
		assertNull(thrown[0]);
	}

	/** runs SubtractBackground_ on an image, choosing the method and whether to show the background */
	static void subtractBackground(ImagePlus imp, String method, boolean showBackground) throws Exception {
		Thread t = runPlugin(() -> new SubtractBackground_().run(""), null, imp);
		GenericDialog gd = TestImages.waitForWindow(GenericDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			((Choice) gd.getChoices().get(0)).select(method);
			((Checkbox) gd.getCheckboxes().get(0)).setState(showBackground);
			// Presses the first button, OK, through actionPerformed on the event thread.
			gd.actionPerformed(new ActionEvent(gd.getButtons()[0], ActionEvent.ACTION_PERFORMED, ""));
		});
		// Waits up to 60 s; a plugin still running after that fails the test.
		t.join(60000);
		assertFalse(t.isAlive());
	}

	@Test
	void subtractBackgroundShowsTheNetImageAndKeepsItsSettings() throws Exception {
		ImagePlus imp = TestImages.tracks();
		// The 40 stack images are regrouped as 2 channels, 5 slices and 4 frames (2 * 5 * 4 = 40).
		imp.setDimensions(2, 5, 4); // several channels, slices and frames
		subtractBackground(imp, "Mosaic", true);
		ImagePlus net = WindowManager.getImage("Processed net - tracks");
		ImagePlus background = WindowManager.getImage("Background - tracks");
		assertNotNull(net);
		// The image's base is 10 + 0.05 * x with x from 0 to 63, so a background that follows it
		// averages about 10 + 0.05 * 31.5 = 11.575.
		assertEquals(10 + 0.05 * 31.5, background.getStatistics().mean, 0.5);
		// At pixel (5, 5) of every stack image, net plus background gives back the original.
		for (int i = 1; i <= imp.getStackSize(); i++)
			assertEquals(imp.getStack().getProcessor(i).getf(5, 5),
					net.getStack().getProcessor(i).getf(5, 5) + background.getStack().getProcessor(i).getf(5, 5), 1e-4);
		assertEquals("Mosaic", new FNTDoptions(true).correctionOptions.correctionBackground);
		WindowManager.closeAllWindows();

		subtractBackground(imp, "None", false);
		// With None the net image keeps the original mean and no background window appears.
		assertEquals(imp.getStatistics().mean, WindowManager.getImage("Processed net - tracks").getStatistics().mean, 1e-6);
		assertNull(WindowManager.getImage("Background - tracks"));
		assertEquals("None", new FNTDoptions(true).correctionOptions.correctionBackground);

		// the smallest window ends too
		FNTDoptions stored = new FNTDoptions();
		// A window of 1 must still let the plugin finish within the helper's wait.
		stored.correctionOptions.backgroundWindowSize = 1;
		stored.toPrefs();
		subtractBackground(imp, "Mosaic", false);
		// Stores default options again so later runs start from the defaults.
		new FNTDoptions().toPrefs();
	}

	@Test
	void viewShowsAFntdFileWithItsTracks() throws Exception {
		FNTDworkflow wf = new FNTDworkflow("V", TestImages.options(), TestImages.tracks());
		wf.run();
		String file = dir.resolve("V.fntd").toString();
		new FNTDresultsWriter(wf).save(file);

		runPlugin(() -> new View_().run(""), file).join();
		WorkflowDialog wd = TestImages.waitForWindow(WorkflowDialog.class);
		TestImages.waitFor(() -> wd.nimgDisplay != null && wd.nimgDisplay.img.isVisible());
		assertTrue(wd.displayPane.trackingOverlayCheckBox.isEnabled());
		WorkflowDialogTest.click(wd.displayPane.trackingOverlayCheckBox);
		TestImages.waitFor(() -> wd.nimgDisplay.img.getOverlay() != null && wd.nimgDisplay.img.getOverlay().size() > 0);
		WorkflowDialogTest.click(wd.displayPane.trackResultsCheckBox);
		// Three tracks: A and B of frame 1 and D of frame 4; the two-spot C is below the default
		// minimum.
		assertEquals(3, wd.tracksResults.size());
	}
}

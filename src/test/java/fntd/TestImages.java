package fntd;

import fntd.core.options.FNTDoptions;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.process.FloatProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Test data and helpers: a noisy 64x64 image of 1 channel, 10 slices and 4
 * frames (2x2 tiles) with known tracks, and waiting for and answering windows.
 */
public class TestImages {

	/** slopes (px per slice) of track A in frame 1 and track D in frame 4 */
	public static final double A_SLOPE_X = 0.5, A_SLOPE_Y = 0.3, D_SLOPE_X = 0.2, D_SLOPE_Y = -0.3;

	/**
	 * Frame 1: track A over all slices, track B missing its spot in slice 5,
	 * track C of two spots (slices 7, 8) and a lone spot in slice 3; frames 2
	 * and 3: noise only; frame 4: track D over all slices.
	 */
	public static ImagePlus tracks() {
		// A fixed seed gives the same noise on every run, so the tests' counts repeat.
		Random random = new Random(1);
		ImageStack is = new ImageStack(64, 64);
		for (int frame = 1; frame <= 4; frame++) {
			for (int s = 0; s < 10; s++) {
				FloatProcessor fp = new FloatProcessor(64, 64);
				for (int i = 0; i < 64 * 64; i++)
					fp.setf(i, (float) (10 + 0.05 * (i % 64) + random.nextGaussian()));
				if (frame == 1) {
					// Track A's slice 10 (s = 9) lies at (16.5, 14.7).
					addSpot(fp, 12 + A_SLOPE_X * s, 12 + A_SLOPE_Y * s);
					// s is 0-based: s = 4 is slice 5.
					if (s != 4)
						addSpot(fp, 45 - 0.4 * s, 15 + 0.5 * s);
					if (s == 6 || s == 7)
						addSpot(fp, 50, 50);
					if (s == 2)
						addSpot(fp, 20, 50);
				}
				if (frame == 4)
					addSpot(fp, 20 + D_SLOPE_X * s, 40 + D_SLOPE_Y * s);
				is.addSlice(fp);
			}
		}
		ImagePlus imp = new ImagePlus("tracks", is);
		imp.setDimensions(1, 10, 4);
		imp.setOpenAsHyperStack(true);
		return imp;
	}

	private static void addSpot(FloatProcessor fp, double x, double y) {
		// Adds a peak of 100 with a deviation of 1.2 px to every pixel; a few pixels away it adds
		// next to nothing.
		for (int py = 0; py < 64; py++)
			for (int px = 0; px < 64; px++)
				fp.setf(px, py, fp.getf(px, py)
						+ (float) (100 * Math.exp(-((px - x) * (px - x) + (py - y) * (py - y)) / (2 * 1.2 * 1.2))));
	}

	/** default options but for a threshold of 5 standard deviations that no noise pixel reaches */
	public static FNTDoptions options() {
		FNTDoptions options = new FNTDoptions();
		options.trackerOptions.threshold = 5;
		return options;
	}

	/** waits up to 60 s for a condition */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 600 waits of 100 ms; the condition is checked once more after the last one.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** waits for a visible window of a type */
	public static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException {
		waitFor(() -> find(type) != null);
		// Looked up again: returns the first showing window of the type.
		return find(type);
	}

	private static <T extends Window> T find(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		return null;
	}

	/** waits for a JOptionPane's dialog to be shown and presses one of its buttons */
	public static void answerOptionDialog(String button) throws Exception {
		JDialog dialog = waitForWindow(JDialog.class);
		// the dialog resets its answer once shown: let that pass before answering
		Thread.sleep(300);
		// Swing components are touched on the event dispatch thread only.
		SwingUtilities.invokeAndWait(() -> clickIn(dialog, button));
	}

	private static void clickIn(Container c, String text) {
		for (Component child : c.getComponents()) {
			// Searches nested containers and clicks every button with the text.
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
				((JButton) child).doClick();
			else if (child instanceof Container)
				clickIn((Container) child, text);
		}
	}

	/** waits for a GenericDialog, sets its first numeric field if value is given and presses OK or Cancel */
	public static void answerDialog(String value, boolean ok) throws Exception {
		GenericDialog gd = waitForWindow(GenericDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			if (value != null)
				((java.awt.TextField) gd.getNumericFields().get(0)).setText(value);
			// Button 0 is OK and 1 is Cancel; the event acts as a press of that button.
			gd.actionPerformed(new ActionEvent(gd.getButtons()[ok ? 0 : 1], ActionEvent.ACTION_PERFORMED, ""));
		});
		// Returns only once the dialog is closed, so the caller reads the values it set.
		waitFor(() -> !gd.isShowing());
	}
}

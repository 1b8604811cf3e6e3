/*
 * Drives the command-line entry point as a user would, capturing what it prints and checking the
 * files it writes into a temporary directory that each test gets afresh. Most tests first write a
 * test image and its options with processInputs, then build "process" arguments with process, so
 * one sample ID prefix ties the inputs to outputs such as ID_Tracks.csv. The view command opens
 * images in ImageJ's shared WindowManager, so windows are closed after each test. The editOptions
 * tests run the command on a second thread while the test thread answers its dialog.
 */
package fntd.interfaces;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fntd.TestImages;
import fntd.core.io.OpenImage;
import fntd.core.io.SaveImage;
import fntd.core.options.FNTDoptions;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.FloatProcessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * The commands of the command line, as a user starts them.
 */
class StandaloneTest {

	/**
	 * JUnit injects a new directory for each test, so no test can read another test's outputs.
	 */
	@TempDir
	Path dir;

	@AfterEach
	void closeImages() {
		// getCurrentImage in a later test could otherwise return a window left open by an earlier
		// test.
		WindowManager.closeAllWindows();
	}

	/** runs the command line and returns what it printed */
	static String run(String... args) {
		// Output and error go to one buffer, so the returned text keeps messages in the order they
		// were printed. The finally block restores the streams even when main throws, and the
		// exception still reaches the caller, which the assertThrows checks rely on.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		System.setErr(new PrintStream(buf, true));
		try {
			Standalone.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	/** writes the test image and its options, returns the sample ID's path prefix */
	String processInputs() throws Exception {
		SaveImage.saveTIFF(TestImages.tracks(), dir.resolve("tracks.tif").toString());
		TestImages.options().saveAsXML(dir.resolve("options.xml").toString());
		// The ID prefix lies in the same directory as the inputs, so every output named from it
		// lands there too.
		return dir.resolve("ID").toString();
	}

	String[] process(String id, String... more) {
		// Extra flags go after the fixed arguments: process(id, "-u") gives process -s id -i
		// .../tracks.tif -o .../options.xml -u.
		List<String> args = new java.util.ArrayList<>(List.of("process", "-s", id, "-i",
				dir.resolve("tracks.tif").toString(), "-o", dir.resolve("options.xml").toString()));
		args.addAll(List.of(more));
		return args.toArray(new String[0]);
	}

	static List<String> lines(String file) throws Exception {
		return Files.readAllLines(Path.of(file));
	}

	@Test
	void helpListsTheCommandsUnderTheVersionStatement() {
		String help = run("--help");
		// (?s) lets .* span line breaks. The pattern requires a version starting with a digit,
		// then a parenthesised date of the form dddd-dd-dd.
		assertTrue(help.matches("(?s).*# This is .*Version: \\d[^ ]* \\(\\d{4}-\\d\\d-\\d\\d.*\\).*"), help);
		for (String command : new String[] { "process", "view", "unpack", "subset", "editOptions", "defaultOptions" })
			assertTrue(help.contains(command), command);
		// With no arguments, a message is printed instead of the help text.
		assertTrue(run().contains("No command given"));
	}

	@Test
	void defaultOptionsAreWrittenAndReadBack() throws Exception {
		String file = dir.resolve("DefaultOptions.xml").toString();
		run("defaultOptions", "-o", file);
		FNTDoptions read = new FNTDoptions(file);
		assertEquals("Mosaic", read.correctionOptions.correctionBackground);
		assertEquals(20, read.correctionOptions.backgroundWindowSize);
		assertEquals(3, read.trackerOptions.radius);
		assertEquals(2, read.linkerOptions.linkRange);
	}

	@Test
	void editOptionsSavesOnOkOnly() throws Exception {
		String file = dir.resolve("o.xml").toString();
		new FNTDoptions().saveAsXML(file);
		// editOptions blocks on its dialog, so it runs on its own thread while answerDialog fills
		// the field and presses OK or Cancel. join waits for the command to finish before the file
		// is read.
		Thread t = new Thread(() -> run("editOptions", "-o", file));
		t.start();
		TestImages.answerDialog("35", true); // first numeric field: background window size
		t.join();
		assertEquals(35, new FNTDoptions(file).correctionOptions.backgroundWindowSize);

		// The file's text is kept so the Cancel case can be checked as an unchanged file.
		String before = Files.readString(Path.of(file));
		t = new Thread(() -> run("editOptions", "-o", file));
		t.start();
		TestImages.answerDialog("50", false);
		t.join();
		assertEquals(before, Files.readString(Path.of(file)));

		// A missing options file surfaces as picocli's ExecutionException, whose message names the
		// file.
		Exception e = assertThrows(CommandLine.ExecutionException.class,
				() -> run("editOptions", "-o", dir.resolve("missing.xml").toString()));
		assertTrue(e.getMessage().contains("missing.xml"));
	}

	@Test
	void processUnpackedFindsTheMadeTracks() throws Exception {
		String id = processInputs();
		run(process(id, "-u"));
		List<String> tracks = lines(id + "_Tracks.csv");
		// tracks A (full) and B (with a gap) in frame 1, D in frame 4; C is too short, the lone spot no track
		assertEquals(4, tracks.size(), String.join("\n", tracks));
		String[] a = tracks.get(1).split(","), b = tracks.get(2).split(","), d = tracks.get(3).split(",");
		assertEquals(10, Double.parseDouble(a[3]));
		assertEquals(9, Double.parseDouble(b[3]));
		assertEquals(1, Double.parseDouble(b[4]));
		assertEquals(10, Double.parseDouble(b[5]));
		assertEquals(4, Double.parseDouble(d[1]));
		assertEquals(TestImages.A_SLOPE_X, Double.parseDouble(a[8]), 0.05);
		assertEquals(TestImages.A_SLOPE_Y, Double.parseDouble(a[9]), 0.05);
		assertEquals(TestImages.D_SLOPE_X, Double.parseDouble(d[8]), 0.05);
		assertEquals(TestImages.D_SLOPE_Y, Double.parseDouble(d[9]), 0.05);
		// raw: 10 + 9 + 2 + 1 + 10 spots; after correction: those of valid tracks
		assertEquals(1 + 32, lines(id + "_TrackspotsRaw.csv").size());
		// The raw file has 32 rows plus a header: 10 + 9 + 2 + 1 + 10. After correction, the 2
		// spots of C and the lone spot are dropped, which leaves 29.
		assertEquals(1 + 29, lines(id + "_Trackspots.csv").size());
	}

	@Test
	void processUnpackedAllWritesTheProcessedImage() throws Exception {
		String id = processInputs();
		run(process(id, "-U"));
		assertTrue(Files.exists(Path.of(id + "_Tracks.csv")));
		ImagePlus nimg = OpenImage.open(id + "_processedImage.tif");
		// The order is width, height, channels, slices, frames: 64 by 64 pixels, 1 channel, 10
		// slices and 4 frames.
		assertArrayEquals(new int[] { 64, 64, 1, 10, 4 }, nimg.getDimensions());
	}

	@Test
	void processPackedThenUnpackGivesTheSameResults() throws Exception {
		String id = processInputs();
		// The same input is processed once unpacked under the prefix ID+"u" and once packed under
		// ID. Unpacking the .fntd with -i must then give line-identical CSV files.
		run(process(id + "u", "-u"));
		run(process(id));
		run("unpack", "-f", id + ".fntd", "-i");
		for (String suffix : new String[] { "_Tracks.csv", "_Trackspots.csv", "_TrackspotsRaw.csv" })
			assertEquals(lines(id + "u" + suffix), lines(id + suffix), suffix);
		assertEquals(TestImages.options().trackerOptions.threshold, new FNTDoptions(id + ".xml").trackerOptions.threshold);
		assertArrayEquals(new int[] { 64, 64, 1, 10, 4 }, OpenImage.open(id + "_processedImage.tif").getDimensions());
	}

	@Test
	void viewShowsTheProcessedImageWithTracks() throws Exception {
		String id = processInputs();
		run(process(id));
		run("view", "-f", id + ".fntd");
		ImagePlus shown = WindowManager.getCurrentImage();
		assertNotNull(shown.getWindow());
		assertTrue(shown.getOverlay().size() > 0);
		WindowManager.closeAllWindows();

		run(process(id, "-U"));
		// This view reads unpacked files instead of a .fntd, and -r gives the prefix of the result
		// files.
		run("view", "-s", "ID", "-i", id + "_processedImage.tif", "-o", dir.resolve("options.xml").toString(), "-r", id);
		assertTrue(WindowManager.getCurrentImage().getOverlay().size() > 0);

		// With no files given, view asks for paths and opens nothing.
		assertTrue(run("view").contains("Please give all file paths"));
	}

	@Test
	void subsetKeepsTheTilesInRange() throws Exception {
		// 3x3 tiles, each tile filled with its frame number
		ImageStack is = new ImageStack(4, 4);
		// Each plane is filled with frame*10+slice, so frame 5, slice 2 reads 52.
		for (int frame = 1; frame <= 9; frame++)
			for (int slice = 1; slice <= 2; slice++) {
				FloatProcessor fp = new FloatProcessor(4, 4);
				fp.setValue(frame * 10 + slice);
				fp.fill();
				is.addSlice(fp);
			}
		ImagePlus imp = new ImagePlus("tiles", is);
		// The 18 planes become 1 channel, 2 slices and 9 frames, with the frames forming the 3x3
		// tiles.
		imp.setDimensions(1, 2, 9);
		String file = dir.resolve("tiles.tif").toString();
		SaveImage.saveTIFF(imp, file);

		// The range 2 to 3 keeps frames 5, 6, 8 and 9. The loop checks this through slice 2's
		// values 52, 62, 82 and 92.
		run("subset", "-i", file, "2", "3");
		ImagePlus sub = OpenImage.open(dir.resolve("tiles_subsetImage.tif").toString());
		assertArrayEquals(new int[] { 4, 4, 1, 2, 4 }, sub.getDimensions());
		int[] frames = { 5, 6, 8, 9 };
		for (int i = 0; i < 4; i++) {
			sub.setPosition(1, 2, i + 1);
			assertEquals(frames[i] * 10 + 2, sub.getProcessor().getf(0, 0));
		}
		// -o names the output, and the range 1 to 1 keeps a single tile.
		run("subset", "-i", file, "1", "1", "-o", dir.resolve("one.tif").toString());
		assertEquals(1, OpenImage.open(dir.resolve("one.tif").toString()).getNFrames());

		// A missing input fails before any subset file is written.
		assertThrows(CommandLine.ExecutionException.class, () -> run("subset", "-i", dir.resolve("no.tif").toString(), "1", "2"));
		assertFalse(Files.exists(dir.resolve("no_subsetImage.tif")));
	}
}

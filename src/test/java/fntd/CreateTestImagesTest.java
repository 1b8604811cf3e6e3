/*
 * Regenerates the test image and its spreadsheet with CreateTestImages, then feeds the image
 * through the command line to check that processing finds what the sheet lists.
 */
package fntd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fntd.core.io.OpenImage;
import fntd.interfaces.Standalone;

import ij.ImagePlus;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CreateTestImages, run from the project's root, and processing its image.
 */
class CreateTestImagesTest {

	@TempDir
	Path dir;

	@Test
	void writesTheSheetsTracksThatProcessFinds() throws Exception {
		byte[] xlsx = Files.readAllBytes(Path.of("src/main/resources/Tests/TestImage4.xlsx"));
		CreateTestImages.main(new String[0]);
		// The spreadsheet must come out byte for byte as it was read before the run.
		assertArrayEquals(xlsx, Files.readAllBytes(Path.of("src/main/resources/Tests/TestImage4.xlsx")));
		String file = "src/main/resources/Tests/TestImage4.tif";
		ImagePlus imp = OpenImage.open(file);
		// ImageJ's order: width, height, channels, slices, frames.
		assertArrayEquals(new int[] { 100, 100, 1, 10, 4 }, imp.getDimensions());
		// first track: frame 1, slices 1-10, from (20, 25) by (0.5, 0.3) per slice
		imp.setPosition(1, 10, 1);
		// In slice 10 the first track has moved to (20 + 0.5 * 9, 25 + 0.3 * 9) = (24.5, 27.7),
		// inside pixel (24, 27), leaving its start empty.
		assertTrue(imp.getProcessor().getf(24, 27) > 10);
		assertEquals(0, imp.getProcessor().getf(20, 25));

		String id = dir.resolve("TestImage4").toString();
		Standalone.main(new String[] { "defaultOptions", "-o", id + ".xml" });
		Standalone.main(new String[] { "process", "-s", id, "-i", file, "-o", id + ".xml", "-u" });
		// the sheet's nine tracks, one with six and one with eight slices
		assertEquals(1 + 9, Files.readAllLines(Path.of(id + "_Tracks.csv")).size());
		String[] first = Files.readAllLines(Path.of(id + "_TrackspotsRaw.csv")).get(1).split(",");
		assertEquals(20, Double.parseDouble(first[8]), 0.1);
		assertEquals(25, Double.parseDouble(first[9]), 0.1);
	}
}

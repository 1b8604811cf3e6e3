/*
 * Checks that options survive a round trip through an XML file, and that a missing or foreign file
 * throws IOException. Also checks that the copy constructor gives an independent object, and how
 * the boolean constructor reads or ignores ImageJ's preferences.
 */
package fntd.core.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ij.Prefs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Options: their XML files, copies and ImageJ's preferences.
 */
class FNTDoptionsTest {

	@TempDir
	Path dir;

	@Test
	void xmlKeepsChangedValuesAndRefusesOtherFiles() throws Exception {
		FNTDoptions options = new FNTDoptions();
		options.correctionOptions.correctionBackground = "None";
		options.processingOptions.removeFirstSlice = true;
		options.trackerOptions.threshold = 2.5;
		options.linkerOptions.minTrackspots = 7;
		String file = dir.resolve("o.xml").toString();
		options.saveAsXML(file);
		FNTDoptions read = new FNTDoptions(file);
		assertEquals("None", read.correctionOptions.correctionBackground);
		assertEquals(true, read.processingOptions.removeFirstSlice);
		assertEquals(2.5, read.trackerOptions.threshold);
		assertEquals(7, read.linkerOptions.minTrackspots);
		// A value left untouched comes back as its default.
		assertEquals(20, read.correctionOptions.backgroundWindowSize);

		assertThrows(IOException.class, () -> new FNTDoptions(dir.resolve("missing.xml").toString()));
		Files.writeString(dir.resolve("other.xml"), "<other/>");
		assertThrows(IOException.class, () -> new FNTDoptions(dir.resolve("other.xml").toString()));
	}

	@Test
	void copiesAreIndependentAndPrefsFallBackToDefaults() {
		FNTDoptions options = new FNTDoptions();
		FNTDoptions copy = new FNTDoptions(options);
		copy.linkerOptions.linkRange = 4;
		assertEquals(2, options.linkerOptions.linkRange);

		// With the stored key set to null, reading preferences yields the default 2.
		Prefs.set("fntd.LinkerOptions.linkRange", null);
		assertEquals(2, new FNTDoptions(true).linkerOptions.linkRange);
		copy.linkerOptions.toPrefs();
		assertEquals(4, new FNTDoptions(true).linkerOptions.linkRange);
		// The false constructor ignores the 4 just stored and keeps the default.
		assertEquals(2, new FNTDoptions(false).linkerOptions.linkRange);
	}
}

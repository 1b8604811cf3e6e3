/*
 * Runs TrackProcessor on the calling thread and checks track numbers, validity and link fields
 * against images whose spots are placed by hand. trackNos turns frame 1 into one string with a
 * group per slice, v marking a spot in a valid track, so a whole result is compared in one
 * assertion.
 */
package fntd.core.workflow.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fntd.TestImages;
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.FNTDtrackSpots;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules of trackspot detection and linking.
 */
class TrackProcessorTest {

	static FNTDtrackSpots track(ImagePlus imp, FNTDoptions options) {
		TrackProcessor tp = new TrackProcessor(imp, options);
		// SwingWorker.run executes doInBackground on this thread, so the result is complete when
		// it returns.
		tp.run();
		return tp.getResultingTracks();
	}

	/** spot track numbers of frame 1 in slice order, -1 separating slices */
	static String trackNos(FNTDtrackSpots ft) {
		StringBuilder sb = new StringBuilder();
		for (int s = 0; s < ft.nSlices; s++) {
			for (FNTDtrackSpot ts : ft.get(0, 0, s))
				sb.append(ts.trackNo).append(ts.isInValidTrack() ? "v" : "").append(' ');
			sb.append("| ");
		}
		return sb.toString();
	}

	@Test
	void linkRangeAndMinimumLength() {
		ImagePlus imp = TestImages.tracks();
		FNTDoptions options = TestImages.options();
		FNTDtrackSpots ft = track(imp, options);
		// frame 1: A (1), B (2) bridging slice 5, C (3) too short, the lone spot without a track
		assertEquals("1v 2v | 1v 2v | 1v 2v 0 | 1v 2v | 1v | 1v 2v | 1v 2v 3 | 1v 2v 3 | 1v 2v | 1v 2v | ",
				trackNos(ft));
		// Track A's spot in slice 2: A lies near y = 12, above B near y = 15, so it comes first in
		// scan order.
		FNTDtrackSpot a2 = ft.get(0, 0, 1).get(0);
		assertEquals(FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES, a2.belowCriticalDistance);
		assertEquals(TestImages.A_SLOPE_X, a2.lx, 0.25);
		assertEquals(FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_NO, ft.get(0, 0, 0).get(0).belowCriticalDistance);

		// Without bridging, B splits into slices 1-4 and 6-10, numbered 2 and 3, and C becomes 4;
		// a minimum of 2 makes the two-spot C valid.
		options.linkerOptions.linkRange = 1;
		options.linkerOptions.minTrackspots = 2;
		assertEquals("1v 2v | 1v 2v | 1v 2v 0 | 1v 2v | 1v | 1v 3v | 1v 3v 4v | 1v 3v 4v | 1v 3v | 1v 3v | ",
				trackNos(track(imp, options)));
	}

	@Test
	void closestPairsWithinTheDisplacementAreLinkedFirst() {
		ImageStack is = new ImageStack(40, 40);
		// Single pixels of 100 on zero; in slice 3 detection lists (10,20) before (17,20), since
		// both lie on row 20 and scanning runs left to right.
		double[][][] spots = { { { 10, 20 }, { 20, 20 } }, { { 18, 20 } }, { { 17, 20 }, { 10, 20 } } };
		for (double[][] slice : spots) {
			FloatProcessor fp = new FloatProcessor(40, 40);
			for (double[] p : slice)
				fp.setf((int) p[0], (int) p[1], 100);
			is.addSlice(fp);
		}
		FNTDoptions options = new FNTDoptions();
		options.linkerOptions.maxDisplacement = 8;
		FNTDtrackSpots ft = track(new ImagePlus("", is), options);
		List<FNTDtrackSpot> first = ft.get(0, 0, 0);
		// (20,20) is closer to (18,20) than (10,20) is; (10,20) then reaches (10,20) two slices ahead
		assertEquals(10.5, first.get(0).iX, 1e-6); // the pixel's centre in ImageJ's coordinates
		assertEquals(2, first.get(0).nextTrackSpotSliceIdx);
		assertEquals(0, first.get(0).nextTrackSpotNo);
		assertEquals(1, first.get(1).nextTrackSpotSliceIdx);
		assertEquals(first.get(1).trackNo, ft.get(0, 0, 2).get(1).trackNo);
		// The slice-2 spot's cost is its 2 px distance from (20,20).
		assertEquals(2, ft.get(0, 0, 1).get(0).cost, 1e-6);

		options.linkerOptions.maxDisplacement = 1.5; // (20,20) is 2 px from (18,20)
		ft = track(new ImagePlus("", is), options);
		assertEquals(-1, ft.get(0, 0, 0).get(1).nextTrackSpotNo);
		// (18,20) still links to (17,20), 1 px away and at index 1 of slice 3.
		assertEquals(1, ft.get(0, 0, 1).get(0).nextTrackSpotNo);
	}
}

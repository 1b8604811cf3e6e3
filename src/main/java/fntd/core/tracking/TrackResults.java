package fntd.core.tracking;

import fntd.core.options.FNTDoptions;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Table of tracks, a row per track, kept column-wise: properties[column][row].
 */
public class TrackResults implements Serializable {

	static final String[] COLUMN_NAMES = { "channel.no", "frame.no", "track.no", "n.trackspots", "first.slice",
			"last.slice", "pos.x.px", "pos.y.px", "slope.x.px", "slope.y.px", "intensity.net",
			"intensity.background" };

	double[][] properties;

	/**
	 * A row per track of the given trackspots: mean position, least-squares
	 * displacement per slice and mean intensities.
	 * 
	 * @param trackspots the trackspots of valid tracks
	 */
	public TrackResults(TrackspotResults trackspots) {
		List<double[]> rows = new ArrayList<>();
		for (int c = 0; c < trackspots.getNChannels(); c++) {
			for (int f = 0; f < trackspots.getNFrames(); f++) {
				for (int trackNo : trackspots.getUniqueValidTrackNos(c, f)) {
					double[][] ts = trackspots.getResultsForTrackNo(c, f, trackNo);
					double[] s = ts[TrackspotResults.SLICE];
					rows.add(new double[] { c + 1, f + 1, trackNo, s.length, s[0], s[s.length - 1],
							mean(ts[TrackspotResults.X]), mean(ts[TrackspotResults.Y]), slope(s, ts[TrackspotResults.X]),
							slope(s, ts[TrackspotResults.Y]), mean(ts[TrackspotResults.NET]),
							mean(ts[TrackspotResults.BACKGROUND]) });
				}
			}
		}
		properties = new double[COLUMN_NAMES.length][rows.size()];
		for (int row = 0; row < rows.size(); row++)
			for (int col = 0; col < COLUMN_NAMES.length; col++)
				properties[col][row] = rows.get(row)[col];
	}

	/**
	 * Reads a table written by saveToCSV.
	 */
	public TrackResults(String csvPath, FNTDoptions options) throws IOException {
		properties = CSVtable.read(csvPath, COLUMN_NAMES);
	}

	private static double mean(double[] v) {
		double sum = 0;
		for (double d : v)
			sum += d;
		return sum / v.length;
	}

	/** least-squares slope of v over s */
	private static double slope(double[] s, double[] v) {
		double ms = mean(s), mv = mean(v), sxy = 0, sxx = 0;
		for (int i = 0; i < s.length; i++) {
			sxy += (s[i] - ms) * (v[i] - mv);
			sxx += (s[i] - ms) * (s[i] - ms);
		}
		return sxy / sxx;
	}

	public double[][] getProperties() {
		return properties;
	}

	public static String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	public void saveToCSV(String path) throws IOException {
		CSVtable.write(path, COLUMN_NAMES, properties);
	}
}

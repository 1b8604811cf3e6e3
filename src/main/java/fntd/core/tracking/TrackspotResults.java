package fntd.core.tracking;

import fntd.core.options.FNTDoptions;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

/**
 * Table of trackspots, a row per trackspot, kept column-wise:
 * properties[column][row]. Channel, frame, slice and trackspot numbers are
 * 1-based.
 */
public class TrackspotResults implements Serializable {

	static final String[] COLUMN_NAMES = { "channel.no", "frame.no", "slice.no", "track.no", "trackspot.no",
			"below.critical.distance", "filtered.track", "valid.track", "pos.x.px", "pos.y.px", "intensity.net",
			"intensity.background" };
	static final int CHANNEL = 0, FRAME = 1, SLICE = 2, TRACK = 3, VALID = 7, X = 8, Y = 9, NET = 10, BACKGROUND = 11;

	double[][] properties;
	int nChannels, nFrames, nSlices;

	/**
	 * A row per trackspot; the intensities are the means of the processed
	 * (nimg) and the background image (bimg) within the tracker radius at the
	 * trackspot, NaN where that image is null.
	 */
	public TrackspotResults(FNTDtrackSpots ft, FNTDoptions options, ImagePlus img, ImagePlus bimg, ImagePlus nimg) {
		nChannels = ft.nChannels;
		nFrames = ft.nFrames;
		nSlices = ft.nSlices;
		int nRows = 0;
		for (int c = 0; c < nChannels; c++)
			for (int f = 0; f < nFrames; f++)
				for (int s = 0; s < nSlices; s++)
					nRows += ft.get(c, f, s).size();
		properties = new double[COLUMN_NAMES.length][nRows];
		int row = 0;
		for (int c = 0; c < nChannels; c++) {
			for (int f = 0; f < nFrames; f++) {
				for (int s = 0; s < nSlices; s++) {
					for (FNTDtrackSpot ts : ft.get(c, f, s)) {
						double[] values = { c + 1, f + 1, s + 1, ts.trackNo, ts.trackSpotIdx + 1,
								ts.belowCriticalDistance, ts.filteredTrack, ts.isInValidTrack() ? 1 : 0, ts.iX, ts.iY,
								meanIntensity(nimg, c, f, s, ts.iX, ts.iY, options.trackerOptions.radius),
								meanIntensity(bimg, c, f, s, ts.iX, ts.iY, options.trackerOptions.radius) };
						for (int col = 0; col < values.length; col++)
							properties[col][row] = values[col];
						row++;
					}
				}
			}
		}
	}

	/**
	 * Reads a table written by saveToCSV; its numbers of channels, frames and
	 * slices are the largest it holds.
	 */
	public TrackspotResults(String csvPath, FNTDoptions options) throws IOException {
		this(CSVtable.read(csvPath, COLUMN_NAMES), 0, 0, 0);
		nChannels = (int) Arrays.stream(properties[CHANNEL]).max().orElse(0);
		nFrames = (int) Arrays.stream(properties[FRAME]).max().orElse(0);
		nSlices = (int) Arrays.stream(properties[SLICE]).max().orElse(0);
	}

	private TrackspotResults(double[][] properties, int nChannels, int nFrames, int nSlices) {
		this.properties = properties;
		this.nChannels = nChannels;
		this.nFrames = nFrames;
		this.nSlices = nSlices;
	}

	/**
	 * Mean intensity within a radius around a position.
	 * 
	 * @return the mean, or NaN if imp is null
	 */
	static double meanIntensity(ImagePlus imp, int channelIdx, int frameIdx, int sliceIdx, double x, double y,
			int radius) {
		if (imp == null)
			return Double.NaN;
		ImageProcessor ip = imp.getStack().getProcessor(imp.getStackIndex(channelIdx + 1, sliceIdx + 1, frameIdx + 1));
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y); // the pixel that holds the position
		double sum = 0;
		int n = 0;
		for (int dy = -radius; dy <= radius; dy++) {
			for (int dx = -radius; dx <= radius; dx++) {
				if (dx * dx + dy * dy <= radius * radius && x0 + dx >= 0 && y0 + dy >= 0 && x0 + dx < ip.getWidth()
						&& y0 + dy < ip.getHeight()) {
					sum += ip.getPixelValue(x0 + dx, y0 + dy);
					n++;
				}
			}
		}
		return sum / n;
	}

	/**
	 * @return a copy whose intensities are taken from the background (bimg) and
	 * the processed image (nimg), NaN where that image is null
	 */
	public TrackspotResults withIntensities(FNTDoptions options, ImagePlus bimg, ImagePlus nimg) {
		TrackspotResults res = select(i -> true);
		for (int row = 0; row < res.properties[0].length; row++) {
			int c = (int) res.properties[CHANNEL][row] - 1, f = (int) res.properties[FRAME][row] - 1,
					s = (int) res.properties[SLICE][row] - 1;
			double x = res.properties[X][row], y = res.properties[Y][row];
			res.properties[NET][row] = meanIntensity(nimg, c, f, s, x, y, options.trackerOptions.radius);
			res.properties[BACKGROUND][row] = meanIntensity(bimg, c, f, s, x, y, options.trackerOptions.radius);
		}
		return res;
	}

	/**
	 * @return the rows of the trackspots in valid tracks
	 */
	public TrackspotResults getValidTrackspots() {
		return select(row -> properties[VALID][row] == 1);
	}

	/** a table of the rows that pass the filter, with this table's dimensions */
	private TrackspotResults select(IntPredicate filter) {
		return new TrackspotResults(columns(IntStream.range(0, properties[0].length).filter(filter).toArray()),
				nChannels, nFrames, nSlices);
	}

	private double[][] columns(int[] rows) {
		double[][] res = new double[properties.length][rows.length];
		for (int col = 0; col < properties.length; col++)
			for (int i = 0; i < rows.length; i++)
				res[col][i] = properties[col][rows[i]];
		return res;
	}

	private IntStream rowsOf(int channelIdx, int frameIdx) {
		return IntStream.range(0, properties[0].length).filter(
				row -> properties[CHANNEL][row] == channelIdx + 1 && properties[FRAME][row] == frameIdx + 1);
	}

	public double[][] getProperties() {
		return properties;
	}

	public static String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	public int getNChannels() {
		return nChannels;
	}

	public int getNFrames() {
		return nFrames;
	}

	public int getNSlices() {
		return nSlices;
	}

	/**
	 * @param channelIdx channel, 0-based
	 * @param frameIdx frame, 0-based
	 * @return the sorted numbers of the tracks there (valid or not: spots
	 * without a track are left out)
	 */
	public int[] getUniqueValidTrackNos(int channelIdx, int frameIdx) {
		return rowsOf(channelIdx, frameIdx).map(row -> (int) properties[TRACK][row])
				.filter(trackNo -> trackNo != FNTDtrackSpot.NO_TRACK_ASSIGNED).distinct().sorted().toArray();
	}

	/**
	 * @return the rows of a track, column-wise, ordered by slice
	 */
	public double[][] getResultsForTrackNo(int channelIdx, int frameIdx, int trackNo) {
		return columns(rowsOf(channelIdx, frameIdx).filter(row -> properties[TRACK][row] == trackNo).boxed()
				.sorted(Comparator.comparingDouble(row -> properties[SLICE][row])).mapToInt(Integer::intValue)
				.toArray());
	}

	/**
	 * @return the column's values in a slice (0-based indexes), or null if the slice has no trackspot
	 */
	public double[] getColumnForChannelFrameSlice(int col, int channelIdx, int frameIdx, int sliceIdx) {
		double[] res = rowsOf(channelIdx, frameIdx).filter(row -> properties[SLICE][row] == sliceIdx + 1)
				.mapToDouble(row -> properties[col][row]).toArray();
		return res.length == 0 ? null : res;
	}

	public void saveToCSV(String path) throws IOException {
		CSVtable.write(path, COLUMN_NAMES, properties);
	}
}

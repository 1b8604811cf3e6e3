package fntd.core.tracking;

import java.util.ArrayList;
import java.util.List;

/**
 * The trackspots of one image, by channel, frame and slice.
 */
public class FNTDtrackSpots {

	public final int nChannels, nFrames, nSlices;

	/** trackspots, indexed [channel][frame][slice] (0-based), each list in the order of trackSpotIdx */
	final List<List<List<List<FNTDtrackSpot>>>> spots = new ArrayList<>();

	public FNTDtrackSpots(int nChannels, int nFrames, int nSlices) {
		this.nChannels = nChannels;
		this.nFrames = nFrames;
		this.nSlices = nSlices;
		for (int c = 0; c < nChannels; c++) {
			spots.add(new ArrayList<>());
			for (int f = 0; f < nFrames; f++) {
				spots.get(c).add(new ArrayList<>());
				for (int s = 0; s < nSlices; s++)
					spots.get(c).get(f).add(new ArrayList<>());
			}
		}
	}

	/**
	 * @return the trackspots of a slice (0-based indexes); adding to the list adds trackspots
	 */
	public List<FNTDtrackSpot> get(int channelIdx, int frameIdx, int sliceIdx) {
		return spots.get(channelIdx).get(frameIdx).get(sliceIdx);
	}
}

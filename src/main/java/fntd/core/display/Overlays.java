package fntd.core.display;

import ij.gui.Overlay;

import java.awt.Color;

/**
 * Collection of overlays, indexed [channel][frame][slice].
 * 
 * @see FNTDdisplay
 */
public class Overlays {

	public Overlay[][][] sliceOverlays;

	public static final int TRACK_OVERLAY_RADIUS = 8;
	
	
	public Overlays(int nChannels) {
		this(nChannels, 0, 0);
	}
	
	public Overlays(int nChannels, int nFrames) {
		this (nChannels, nFrames, 0);
	}	
	
	/** 
	 * This sets up the overlay arrays for the given number of channels, frames and slices
	 * 
	 * @param nChannels The number of channels
	 * @param nFrames The number of frames
	 * @param nSlices The number of slices
	 */
	public Overlays(int nChannels, int nFrames, int nSlices)
	{
		// A count of zero or less leaves that level unallocated. Overlays(3) gives three null
		// frame arrays, and Overlays(0) leaves sliceOverlays null.
		if (nChannels > 0) {
			this.sliceOverlays = new Overlay[nChannels][][];
			if (nFrames > 0) {
				for (int i=0; i<nChannels; i++) {
					sliceOverlays[i] = new Overlay[nFrames][];
					if (nSlices > 0) {
						for (int j = 0; j < nFrames; j++) {
							// Slots start as null, so getSliceOverlay can return null even inside
							// the range.
							sliceOverlays[i][j] = new Overlay[nSlices];
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sample a random color with no red, at least 75% green and
	 * at least 50% blue which makes it easy to identify valid tracks.
	 * 
	 * @return a random color for valid tracks
	 */
	public static Color sampleValidTrackColor () {
		// Math.random() is in [0, 1), so green falls in [0.75, 1.0) and blue in [0.5, 1.0). Zero
		// red keeps these apart from invalid-track colors, which have zero green.
		return new Color (	
			   0.0F, (float)(0.75 + 0.25*Math.random()), (float)(0.5 + 0.5*Math.random()));
	}
	
	/**
	 * Sample a random color with at least 25% red, no green and 
	 * at least 50% blue which makes it easy to identify invalid tracks.
	 * 
	 * @return a random color for invalid tracks
	 */
	public static Color sampleInvalidTrackColor () {
		// Red falls in [0.25, 1.0) and blue in [0.5, 1.0). Zero green separates these from
		// valid-track colors.
		return new Color(	
				(float)(0.25 + 0.75*Math.random()), 0.0F, (float)(0.5 + 0.5*Math.random()));
	}

	/**
	 * Return the sliceOverlay for a given channel, frame and slice
	 * 
	 * @param channelNo channel, starting at 1
	 * @param frameNo frame, starting at 1
	 * @param sliceNo slice, starting at 1
	 * @return the overlay, or null if the position is out of range
	 */
	public Overlay getSliceOverlay(int channelNo, int frameNo, int sliceNo) {
		// Bounds are checked only against the first channel and first frame. This relies on every
		// channel having the same number of frames and every frame the same number of slices,
		// which the constructor gives. Positions are 1-based, so channel 3 maps to index 2.
		if (sliceOverlays != null && channelNo > 0 && sliceOverlays.length >= channelNo &&
			sliceOverlays.length > 0 && sliceOverlays[0] != null &&
			frameNo > 0 && 	sliceOverlays[0].length >= frameNo && sliceOverlays[0].length > 0 && sliceOverlays[0][0] != null &&
			sliceNo > 0 && sliceOverlays[0][0].length >= sliceNo && sliceOverlays[0][0].length > 0) {
			return sliceOverlays[channelNo-1][frameNo-1][sliceNo-1];
		}
		return null;
	}		
}

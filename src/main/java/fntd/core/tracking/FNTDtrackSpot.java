package fntd.core.tracking;

import java.io.Serializable;

import mosaic.core.detection.Particle;

/**
 * This class holds a spot for further usage in tracking algorithms.
 * 
 * It therefore holds the Particle information but also values of additional data 
 * required for tracking algorithms
 *
 */
public class FNTDtrackSpot extends Particle implements Serializable {

	/**
	 * Number for internal use - useful also for debugging
	 */
	public int trackSpotIdx = 0;
	
	/**
	 * Number of final track result (0 = not assigned)
	 */
	public int trackNo = 0;

	/*
	 * Channel, Frame & slice index
	 */
	public int channelIdx = 0;
	public int sliceIdx = 0;
	public int frameIdx = 0;

	/**
	 * This is the X and Y linking related distance or velocity (displacement since the last frame).
	 * lx,ly = the best velocity / delta r until the last snap out of all predictions
	 * lxh,lyh = the best velocity / delta r until the last snap out of all hypothesis
	 */
	public float lxh = 0, lyh = 0, lzh = 0;
	
	/**
	 * Cost of the linking to the previous spot
	 */
	public float cost = Float.MAX_VALUE;

	/**
	 * Previous track spot - slice and track spot indexes
	 */
	public int prevTrackSpotSliceIdx = -1;
	public int prevTrackSpotNo = -1;

	/**
	 * Next track spot - slice and track spot indexes
	 */
	public int nextTrackSpotSliceIdx = -1;
	public int nextTrackSpotNo = -1;
	
	/**
	 * This field contains status information about the
	 * correspondence. Is the spot far away from the returned
	 * position, the flag is set. If it's near enough it is unset.
	 */
	public int belowCriticalDistance = -1;
	public final static int BELOW_CRITICAL_DISTANCE_NOT_SET = -1;
	public final static int BELOW_CRITICAL_DISTANCE_NO = 0;
	public final static int BELOW_CRITICAL_DISTANCE_YES = 1;

	/**
	 * Some filters might set the filteredTrack to a value > 0 in order 
	 * to filter out particular tracks. 
	 */
	public int filteredTrack = -1;
	public final static int FILTERED_TRACK_NOT_SET = -1;
	public final static int FILTERED_TRACK_NO = 0;
	public final static int FILTERED_TRACK_MAX_TRACKSPOTS = 1;
	public final static int FILTERED_TRACK_MAX_SLICES = 2; 
	
	/**
	 * Value of trackNo if no track is assigned.
	 */
	public final static int NO_TRACK_ASSIGNED = 0;

	public FNTDtrackSpot(Particle p) {
		// frameIdx stays 0 here. Only the Particle frame is copied through setFrame, and iZ and lz
		// are not copied at all.
		this(0, 0, 0, 0, 0,
				-1, -1, p.iX,
				p.iY, p.lx, p.ly, p.m0, p.m1, p.m2, p.m3, p.m4,
				p.nonParticleDiscriminationScore);
		this.setFrame(p.getFrame());
	}

	public FNTDtrackSpot(
			int channelIdx,
			int frameIdx,
			int sliceIdx,
			int trackSpotNo,
			int trackNo,
			int belowCriticalDistance,
			int filteredTrack,
			// iPart
			double x, double y,
			double lx, double ly,
			// Particle
			double m0, double m1, double m2, double m3, double m4,
			double nonParticleDiscriminationScore) {
		super();
		this.channelIdx = channelIdx;
		this.frameIdx = frameIdx;
		this.sliceIdx = sliceIdx;
		this.trackSpotIdx = trackSpotNo;
		this.trackNo = trackNo;
		this.belowCriticalDistance = belowCriticalDistance;
		this.filteredTrack = filteredTrack;
		// The double arguments are narrowed to float and lose precision.
		this.iX = (float)x;
		this.iY = (float)y;
		this.lx = (float)lx;
		this.ly = (float)ly;
		this.m0 = (float)m0;
		this.m1 = (float)m1;
		this.m2 = (float)m2;
		this.m3 = (float)m3;
		this.m4 = (float)m4;
		this.nonParticleDiscriminationScore = (float)nonParticleDiscriminationScore;

	}
	
	/**
	 * trackNo and the links are left unchanged.
	 */
	public void setIndex(int channelIdx, int frameIdx, int sliceIdx, int trackspotIdx) {
		this.channelIdx = channelIdx;
		this.frameIdx = frameIdx;
		this.sliceIdx = sliceIdx;
		this.trackSpotIdx =  trackspotIdx;
	}

	/**
	 * Clears linking and filter state but keeps the position, moments and
	 * channel/frame/slice/trackSpot indexes, so the spot can be relinked.
	 */
	public void toDefault() {
		trackNo = 0;
		belowCriticalDistance = -1;
		filteredTrack = -1;

		// Set default values
		this.cost = Float.MAX_VALUE;

		this.prevTrackSpotSliceIdx  = -1;
		prevTrackSpotNo = -1;
		nextTrackSpotSliceIdx = -1;
		nextTrackSpotNo = -1;

		lx = lxh = 0.0f;
		ly = lyh = 0.0f;
		lz = lzh = 0.0f;
	}


	/**
	 * Distance in the XY plane
	 * 
	 * @param p
	 *          The other track spot.
	 * @return The Euclidean XY distance to p.
	 */
	public float distance(FNTDtrackSpot p) {
		return (float)Math.sqrt(distanceSq(p));
	}

	public float distanceSq(FNTDtrackSpot p) {
		// XY only, Z is ignored. For spots at (0,0) and (3,4) this gives 25, and distance() gives
		// 5.
		return (float) (Math.pow(p.iX - iX, 2) + Math.pow(p.iY - iY, 2));
	}

	public float linkModule() {
		return (float)Math.sqrt(linkModuleSq());
	}

	public float linkModuleSq() {
		// lz is not included, so this is the XY displacement only.
		return lx * lx + ly * ly;
	}

	public float linkModuleH() {
		return (float)Math.sqrt(linkModuleHSq());
	}

	public float linkModuleHSq() {
		return lxh * lxh + lyh * lyh;
	}


	public boolean match(Particle aParticle) {		
		// Exact float equality on position and moments. lx, ly, frame and
		// nonParticleDiscriminationScore are not compared.
		if (   (iX == aParticle.iX) 
				&& (iY == aParticle.iY) 
				&& (iZ == aParticle.iZ) 
				&& (m0 == aParticle.m0) 
				&& (m1 == aParticle.m1) 
				&& (m2 == aParticle.m2) 
				&& (m3 == aParticle.m3) 
				&& (m4 == aParticle.m4) ) {
			return true;
		} else {
			return false;
		}

	}

	public boolean isInValidTrack() {
		// Only filteredTrack exactly FILTERED_TRACK_NO counts, so a spot never run through a
		// filter (FILTERED_TRACK_NOT_SET) is never in a valid track, even with a trackNo.
		if ((this.filteredTrack == FILTERED_TRACK_NO) && (this.trackNo != NO_TRACK_ASSIGNED)) return true;
		else return false;
	}
}

package mosaic.core.detection;

/**
 * Stand-in for MosaicSuite's particle (mosaic.core.detection.Particle), which no
 * registry serves. It holds only what FNTDtrackSpot uses: position, linking
 * displacement, intensity moments, discrimination score and frame number.
 */
public class Particle {

	/** position */
	public float iX, iY, iZ;

	/** linking displacement */
	public float lx, ly, lz;

	/** intensity moments */
	public float m0, m1, m2, m3, m4;

	/** non-particle discrimination score */
	public float nonParticleDiscriminationScore;

	private int frame;

	public Particle() {
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}
}

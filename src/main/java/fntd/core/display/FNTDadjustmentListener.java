/*
 * Keeps the overlay in step with scroll-bar moves: each change reselects the overlay for the
 * image's current channel, frame and slice, then redraws the image.
 */
package fntd.core.display;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

public class FNTDadjustmentListener 
implements AdjustmentListener {

	FNTDdisplay fd;
	
	public FNTDadjustmentListener (FNTDdisplay fd) {
		this.fd = fd;
	}
	
	@Override
	public void adjustmentValueChanged(AdjustmentEvent ae) {
		fd.setSliceOverlay(); //depends on current channel, frame and slice
		fd.img.updateAndDraw();
	}
}

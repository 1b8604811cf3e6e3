/*
 * On each mouse-wheel move over the canvas, reselects the overlay for the current channel, frame
 * and slice and redraws, so the overlay follows the scrolled position.
 */
package fntd.core.display;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class FNTDmouseWheelListener 
implements MouseWheelListener {

	FNTDdisplay fd;
	
	public FNTDmouseWheelListener (FNTDdisplay fd) {
		this.fd = fd;
	}
	
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		fd.setSliceOverlay(); //depends on current channel, frame and slice
		fd.img.updateAndDraw();
	}
}

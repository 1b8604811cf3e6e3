/*
 * Handles typed keys on an image window, its canvas or its scroll bars: 'c' opens ImageJ's
 * Brightness/Contrast dialog and space flips whether the displayed image's overlay is hidden.
 */
package fntd.core.display;

import ij.IJ;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class FNTDkeyListener 
implements KeyListener {

	FNTDdisplay fd;
	
	public FNTDkeyListener (FNTDdisplay fd) {
		this.fd = fd;
	}
	
	@Override
	public void keyTyped(KeyEvent ke) {
		if (ke.getKeyChar() == 'c') {
			IJ.run("Brightness/Contrast...");
		}
		if (ke.getKeyChar() == ' ') {			//Space
			fd.img.setHideOverlay(!fd.img.getHideOverlay());
		}
	}
	@Override
	public void keyPressed(KeyEvent ke) {}
	@Override
	public void keyReleased(KeyEvent ke) {}

}

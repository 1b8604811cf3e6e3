package fntd.core.display;

import ij.gui.ImageCanvas;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Gives the canvas the keyboard focus when the mouse enters or clicks it,
 * so that the keys of FNTDkeyListener reach the display.
 */
public class FNTDmouseListener 
implements MouseListener {

	ImageCanvas ic;
	
	public FNTDmouseListener (ImageCanvas ic) {
		this.ic = ic;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		ic.requestFocus();
	}
	@Override
	public void mouseEntered(MouseEvent e) {
		ic.requestFocus();
	}
	@Override
	public void mousePressed(MouseEvent e) {}
	@Override
	public void mouseReleased(MouseEvent e) {}
	@Override
	public void mouseExited(MouseEvent e) {}
}

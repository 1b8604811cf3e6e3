package fntd.core.display;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.ScrollbarWithLabel;

import java.awt.Component;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JCheckBox;

import vib.segment.CustomCanvas;

/**
 * Represents one display of an image and its associated overlays. 
 * 
 * It holds an ImagePlus and an Overlays object containing the overlays associated
 * with this image for all channels, frames and slices.
 * 
 * When shown, listeners are attached so that the user can interact with the image:
 * "c" opens the brightness/contrast dialog, space toggles the overlay display, and
 * scrolling or moving the scroll bars updates the overlay of the current slice.
 * 
 * @see Overlays
 */
public final class FNTDdisplay
{
	public ImagePlus img;
	public Overlays theOverlays;
	public CustomCanvas cc;
	
	boolean visible = false;
	
	public FNTDdisplay (ImagePlus image) {
		this (image, null);
	}
	
	public FNTDdisplay (ImagePlus image, Overlays theOverlays) {
		img = image;		
		this.theOverlays = theOverlays;
	}
	
	public void setOverlays (Overlays theOverlays) {
		this.theOverlays = theOverlays;
		setSliceOverlay();
		img.updateAndDraw();
	}
	
	public boolean hasOverlays ()
	{
		return (theOverlays != null);
	}
	
	/**
	 * Return the ImageWindow
	 * 
	 * @return the window of the image, or null if it is not shown
	 */
	public ImageWindow getImageWindow () {
		return img.getWindow();
	}
	
	public void updateAndDrawOverlay ()
	{
		setSliceOverlay();
		img.updateAndDraw();
	}
	
	public void setSliceOverlay ()
	{
		if (theOverlays != null) {
			img.setOverlay(theOverlays.getSliceOverlay(
					img.getChannel(), img.getFrame(), img.getSlice()));
		}
	}
	
	public void show ()
	{
		show(null);
	}
	
	/**
	 * Show this image to the user with all listeners attached.
	 * 
	 * @param myCheckBox check box that is deselected when the window is closed, may be null
	 */
	public void show (JCheckBox myCheckBox)
	{
		img.show();
		ImageWindow iw = img.getWindow();
		
		iw.addWindowListener(new ImageDisplayListener(myCheckBox));
		iw.removeKeyListener(null);
		FNTDkeyListener kl = new FNTDkeyListener(this);
		iw.addKeyListener(kl);

		//Add listeners to all components
		for (Component cc : iw.getComponents()) {
			//add key listeners and mouse listeners also to canvas and scroll bars so that we can catch them there
			if (cc instanceof ImageCanvas) {
				ImageCanvas ic = (ImageCanvas)cc;
				ic.removeKeyListener(null);
				ic.addKeyListener(kl);
				ic.removeMouseListener(null);
				FNTDmouseListener ml = new FNTDmouseListener (ic);
				ic.addMouseListener(ml);
				ic.removeMouseMotionListener(null);
				ic.removeMouseWheelListener(null);
				FNTDmouseWheelListener mwl = new FNTDmouseWheelListener(this);
				ic.addMouseWheelListener(mwl);
			}
			//add adjustment listener to scrollbars so that we let the overlay update when needed
			if (cc instanceof ScrollbarWithLabel) {
				ScrollbarWithLabel sl = (ScrollbarWithLabel) cc;
				FNTDadjustmentListener al = new FNTDadjustmentListener(this);
				sl.addAdjustmentListener(al);
			}
		}
		setSliceOverlay();
		img.updateAndDraw();
	}
	
	public void hide ()
	{
		img.hide();
	}
	
	public void close ()
	{
		img.close();
	}
	
	public void toFront ()
	{
		img.getWindow().toFront();
	}
	
	public boolean isVisible()
	{
		return visible;
	}

	public void showOverlay (boolean show)
	{
		img.setHideOverlay(!show);
	}
	
	private class ImageDisplayListener 
	implements WindowListener {

		JCheckBox myCheckBox;
		
		public ImageDisplayListener (JCheckBox myCheckBox) {
			this.myCheckBox = myCheckBox; 
		}
		
		@Override
		public void windowOpened (WindowEvent e) {
			visible = true;
		}
		@Override
		public void windowClosing(WindowEvent e) {}
		@Override
		public void windowClosed(WindowEvent e) {
			visible = false;
			if (myCheckBox != null) {
				myCheckBox.setSelected(false);
			}
		}
		@Override
		public void windowIconified(WindowEvent e) {}
		@Override
		public void windowDeiconified(WindowEvent e) {}
		@Override
		public void windowActivated(WindowEvent e) {}
		@Override
		public void windowDeactivated(WindowEvent e) {}	
	}
}

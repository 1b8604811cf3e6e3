package fntd.core.workflow;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Class IndicatorPane.
 * Part of the {@code WorkflowDialog} - Indicates successful completion of (sub)steps of the image analysis workflow.
 */
public class IndicatorPane extends JPanel {
	
	/** The indicator label. */
	JLabel indicatorLabel;
	
	/** The text label. */
	JLabel textLabel;
	
	/** The inner pane. */
	JPanel innerPane;


	public IndicatorPane() {
		super();
		
		indicatorLabel = new JLabel("   \u2022   ");
		
		innerPane = new JPanel();
	}
	
	/**
	 * Sets the indicator.
	 * 
	 * @param on Change the color of the indicator label
	 * 	{@code true} for "completed and successful"
	 * 	{@code false} for "unsuccessful/incomplete"
	 */
	public void setIndicator(boolean on) {
		if (on)
			indicatorLabel.setForeground(Color.green);
		else
			indicatorLabel.setForeground(Color.red);
	}
}

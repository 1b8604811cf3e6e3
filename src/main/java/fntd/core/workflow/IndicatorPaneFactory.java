/*
 * Builds an IndicatorPane: the inner pane gets a dashed black border around a horizontal row
 * holding the indicator label and then a text label. The outer pane wraps the inner one in a
 * 2-pixel empty margin.
 */
package fntd.core.workflow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

public class IndicatorPaneFactory {

	public IndicatorPane indicatorPane(String text) {
		IndicatorPane indicatorPane = new IndicatorPane();
		
		initIndicatorPane(indicatorPane, text);
		
		return indicatorPane;
	}
	
	
	private void initIndicatorPane(IndicatorPane indicatorPane, String text) {
		indicatorPane.innerPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createDashedBorder(Color.black),
				BorderFactory.createEmptyBorder(2, 2, 2, 2))
				);
		indicatorPane.innerPane.setLayout(new BoxLayout(indicatorPane.innerPane, BoxLayout.X_AXIS));
		
		indicatorPane.indicatorLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		indicatorPane.innerPane.add(indicatorPane.indicatorLabel);
		
		// The text label is created here from the given text and replaces whatever textLabel the
		// pane held before.
		indicatorPane.textLabel = new JLabel(text);
		indicatorPane.textLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The preferred size of 120 by 20 pixels gives every indicator the same text width, so
		// labels line up whatever text they hold.
		indicatorPane.textLabel.setPreferredSize(new Dimension(120, 20));
		indicatorPane.innerPane.add(indicatorPane.textLabel);
		
		indicatorPane.add(indicatorPane.innerPane);
		indicatorPane.setBorder(
				BorderFactory.createEmptyBorder(2, 2, 2, 2)
				);
	}
}

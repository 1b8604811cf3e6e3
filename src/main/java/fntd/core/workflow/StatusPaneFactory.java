/*
 * Creates a StatusPane with a titled, padded border and places its six indicators in a two-row
 * grid.
 */
package fntd.core.workflow;

import java.awt.GridLayout;

import javax.swing.BorderFactory;

public class StatusPaneFactory {

	public StatusPane statusPane() {
		StatusPane statusPane = new StatusPane();
		initStatusPane(statusPane);
		return statusPane;
	}

	private void initStatusPane(StatusPane statusPane) {
		// frame
		statusPane.setBorder(BorderFactory.createCompoundBorder(
					   BorderFactory.createTitledBorder("Status"), BorderFactory.createEmptyBorder(5,5,5,5)));

		// layout
		statusPane.setLayout(new GridLayout(2, 3));
		// GridLayout(2, 3) fills row by row, so the three image indicators form the top row and
		// options, tracked and evaluated form the bottom row.
		statusPane.add(statusPane.imgIndicator);
		statusPane.add(statusPane.bimgIndicator);
		statusPane.add(statusPane.nimgIndicator);
		statusPane.add(statusPane.optionsIndicator);
		statusPane.add(statusPane.trackedIndicator);
		statusPane.add(statusPane.evaluatedIndicator);
	}

}

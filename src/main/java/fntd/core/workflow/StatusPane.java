package fntd.core.workflow;

import javax.swing.JPanel;

public class StatusPane
	extends JPanel
{
	IndicatorPane imgIndicator = new IndicatorPaneFactory().indicatorPane("Original image");
	IndicatorPane bimgIndicator = new IndicatorPaneFactory().indicatorPane("Background image");
	IndicatorPane nimgIndicator = new IndicatorPaneFactory().indicatorPane("Processed image");
	IndicatorPane optionsIndicator = new IndicatorPaneFactory().indicatorPane("Options");
	IndicatorPane trackedIndicator = new IndicatorPaneFactory().indicatorPane("Tracks identified");
	IndicatorPane evaluatedIndicator = new IndicatorPaneFactory().indicatorPane("Tracks evaluated");
	

	/** sets each indicator from its workflow status bit */
	public void updateStatus(FNTDworkflow wf) {
		imgIndicator.setIndicator((wf.getStatus() & 2) != 0);
		bimgIndicator.setIndicator((wf.getStatus() & 8) != 0);
		nimgIndicator.setIndicator((wf.getStatus() & 4) != 0);
		optionsIndicator.setIndicator((wf.getStatus() & 1) != 0);
		trackedIndicator.setIndicator((wf.getStatus() & 0x10) != 0);
		evaluatedIndicator.setIndicator((wf.getStatus() & 0x20) != 0);
	}

}

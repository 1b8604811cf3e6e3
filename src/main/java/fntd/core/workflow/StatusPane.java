/*
 * Panel of six labelled on/off indicators, each showing one bit of a workflow's status word.
 * StatusPaneFactory adds the indicators to the panel in a grid. updateStatus must be called again
 * whenever the workflow status changes, because the indicators do not refresh themselves.
 */
package fntd.core.workflow;

import javax.swing.JPanel;

public class StatusPane
	extends JPanel
{
	/**
	 * Package-private so StatusPaneFactory can add the indicators; each label here is the text
	 * shown beside its indicator.
	 */
	IndicatorPane imgIndicator = new IndicatorPaneFactory().indicatorPane("Original image");
	IndicatorPane bimgIndicator = new IndicatorPaneFactory().indicatorPane("Background image");
	IndicatorPane nimgIndicator = new IndicatorPaneFactory().indicatorPane("Processed image");
	IndicatorPane optionsIndicator = new IndicatorPaneFactory().indicatorPane("Options");
	IndicatorPane trackedIndicator = new IndicatorPaneFactory().indicatorPane("Tracks identified");
	IndicatorPane evaluatedIndicator = new IndicatorPaneFactory().indicatorPane("Tracks evaluated");
	

	/** sets each indicator from its workflow status bit */
	public void updateStatus(FNTDworkflow wf) {
		// An indicator is on when ANDing the status with its mask gives a nonzero result; the
		// status is read again for each indicator.
		imgIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0);
		bimgIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0);
		nimgIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);
		optionsIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_OPTIONS_PRESENT) != 0);
		trackedIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
		evaluatedIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
	}

}

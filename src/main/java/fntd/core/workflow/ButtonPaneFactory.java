/*
 * Builds the bottom button row of the workflow dialog. Exit closes the dialog, while Save and exit
 * reuses the Actions panel's save button before closing.
 */
package fntd.core.workflow;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class ButtonPaneFactory {
	
	public ButtonPane buttonPane(FNTDworkflow wf, WorkflowDialog wd) {
		ButtonPane buttonPane = new ButtonPane();
		initButtonPane(buttonPane, wf, wd);
		
		return buttonPane;
	}
	
	private void initButtonPane(ButtonPane buttonPane, FNTDworkflow wf, WorkflowDialog wd) {
		buttonPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		buttonPane.exitButton.addActionListener(new ExitActionListener(wd));
		buttonPane.saveAndExitButton.addActionListener(new SaveAndExitActionListener(wf, wd));
		
		// Zero rows with five columns lets the grid grow by rows as needed. The five components
		// fill one row, and the empty labels place the two buttons in the second and fourth cells.
		buttonPane.setLayout(new GridLayout(0,5));
		buttonPane.add(new JLabel(""));  // "Filler"
		buttonPane.add(buttonPane.exitButton);
		buttonPane.add(new JLabel(""));  // "Filler"
		buttonPane.add(buttonPane.saveAndExitButton);
		buttonPane.add(new JLabel(""));  // "Filler"
	}
	
	private class ExitActionListener implements ActionListener {
		WorkflowDialog wd;
		public ExitActionListener(WorkflowDialog wd) {
			this.wd = wd;
		}
		@Override
		public void actionPerformed(ActionEvent arg0) {
			wd.dispose();
		}
	}
	
	private class SaveAndExitActionListener implements ActionListener {
		WorkflowDialog wd;
		FNTDworkflow wf;
		public SaveAndExitActionListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}
		@Override
		public void actionPerformed(ActionEvent arg0) {
			// doClick runs the save listener on this thread before returning, so the save dialog
			// finishes before dispose. If that dialog is cancelled, this dialog still closes.
			wd.actionsPane.saveButton.doClick();  // = click on Save button

			wd.dispose();
		}
	}
}

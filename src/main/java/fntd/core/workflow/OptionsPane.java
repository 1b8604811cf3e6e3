package fntd.core.workflow;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Holds option-related buttons to load option from/save options to file, restore from defaults, and dialogs for the various option types.
 */
public class OptionsPane extends JPanel {
	
	/** The load options button. */
	public MyButton loadOptionsButton;
	
	/** The save options button. */
	public JButton saveOptionsButton;
	
	/** The reset options button. */
	public JButton resetOptionsButton;
	
	/** The tracking options button/dialog. */
	public JButton trackingOptionsButton;
	
	/** The linker options button/dialog. */
	public JButton linkerOptionsButton;
	
	/** The all options button/dialog. */
	public JButton allOptionsButton;

	public OptionsPane() {
		super();

		loadOptionsButton  = new MyButton("Load Options from File");
		saveOptionsButton  = new JButton("Save Options to File");
		resetOptionsButton = new JButton("Reset Options to Default");
		trackingOptionsButton = new JButton("Tracking Options");
		linkerOptionsButton = new JButton("Linker Options");
		allOptionsButton = new JButton("All Options...");
	}
	
	public void updateStatus(FNTDworkflow wf) {
		
	}
}

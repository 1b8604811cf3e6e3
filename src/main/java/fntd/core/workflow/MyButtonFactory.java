/*
 * Creates a MyButton with the given text, a 2-pixel empty border and an initial size of 50 by 20
 * pixels.
 */
package fntd.core.workflow;

import java.awt.Dimension;

import javax.swing.BorderFactory;

public class MyButtonFactory {
	public MyButton myButton(String text) {
		MyButton myButton = new MyButton(text);
		initMyButton(myButton);
		return myButton;
	}
	private void initMyButton(MyButton myButton) {
		myButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		myButton.setSize(new Dimension(50, 20));
	}
}

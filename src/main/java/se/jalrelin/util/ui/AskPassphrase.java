/*
 * Shows a modal OK/Cancel input dialog whose plain text field is replaced by a JPasswordField, and
 * returns what was typed. A local subclass of the option pane UI puts the password field into the
 * input slot of the pane's message array, and its listener copies the text to the pane's input
 * value when Enter is pressed.
 */
package se.jalrelin.util.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicOptionPaneUI;

/**
 * Creates a user interface for the user to enter a passphrase.
 */
public class AskPassphrase 
{
	public static String show(String pStatusText)
	{
		String passphrase = null;

		// A null pStatusText shows up as the text "null".
		String text = "Enter passphrase for: " + pStatusText;
		final JOptionPane optionPane = new JOptionPane(text, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		optionPane.setWantsInput(true);
		optionPane.setInputValue(passphrase);
		// replaces the plain text input field with a password field
		class PassphrasePaneUI extends BasicOptionPaneUI
		{
			protected Object getMessage() 
			{
				Object message = super.getMessage();

				JPasswordField inputComponent = new JPasswordField();
				inputComponent.addActionListener(new TextFieldActionListener());
				Object selectedValue = optionPane.getInitialSelectionValue();
				if (selectedValue != null) inputComponent.setText(selectedValue.toString());
				((Object[])message)[1] = inputComponent;
				this.inputComponent = inputComponent;
				return message;
			}

			class TextFieldActionListener implements ActionListener 
			{
				public void actionPerformed(ActionEvent pEvent) 
				{
					JTextField textField = (JTextField)pEvent.getSource();
					optionPane.setInputValue(textField.getText());
				}
			}
		}
		// The UI must be set before createDialog, so that the dialog is built with the password
		// field.
		optionPane.setUI(new PassphrasePaneUI());
		JDialog dialog = optionPane.createDialog(null, "Passphrase");
		dialog.setResizable(false);
		dialog.toFront();
		// The dialog from createDialog is modal, so this call blocks until it is closed.
		dialog.setVisible(true);
		dialog.dispose();
		// A pane with no selected value, as after closing the window, returns null; otherwise the
		// input value, which can itself be null, is returned.
		if (optionPane.getValue() != null) passphrase = (String)optionPane.getInputValue();

		return passphrase;
	}

	public static void main(String[] pArgs)
	{
		System.out.println(show(null));
	}
}

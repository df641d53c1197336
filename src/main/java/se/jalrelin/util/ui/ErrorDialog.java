/*
 * Shows a modal error message box with no parent window; main displays a fixed message about a
 * service start-up failure.
 */
package se.jalrelin.util.ui;

import javax.swing.JOptionPane;

public class ErrorDialog {
	
	public static void errorDialog(String pText, String pHeader) {

		JOptionPane.showMessageDialog(null, pText, pHeader, JOptionPane.ERROR_MESSAGE);

	}

	public static void main(String[] pArgs) {

		errorDialog("Service could not start! \nObserve logs. \nPlease run bin/MultipassServerService -d \nand observe output.",
		"Error startin Acme BankID Server Core Server");
	}

}

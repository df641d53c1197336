/*
 * Shows an image centred on the screen in an undecorated window and closes it when it is clicked
 * or after a delay. The constructor shows the window and then starts a thread that sleeps pWait
 * milliseconds and closes the window on the event dispatch thread.
 */
package se.jalrelin.util.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A splash window that displays an image for a certain period of time,
 * or until it is clicked.
 */
public class Splash extends JWindow
{
	/**
	 * Creates a Splash window.
	 */
	public Splash(final String pFilename, Frame pFrame, int pWait)
	{
		super(pFrame);

		final int pause = pWait;

		JComponent label = new JLabel(new ImageIcon(pFilename));

		getContentPane().add(label, BorderLayout.CENTER);
		pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = label.getPreferredSize();
		// Example: a 1920x1080 screen and a 400x300 image put the top-left corner at (760, 390).
		setLocation(screenSize.width / 2 - (labelSize.width / 2), screenSize.height / 2 - (labelSize.height / 2));

		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				setVisible(false);
				dispose();
			}
		});

		final Runnable closerRunner = new Runnable()
		{
			public void run()
			{
				setVisible(false);
				dispose();
			}
		};

		Runnable waitRunner = new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(pause);
					// Closing goes through invokeAndWait, so the window is disposed on the event
					// dispatch thread.
					SwingUtilities.invokeAndWait(closerRunner);
				}
				catch (Exception exc)
				{
					// If the sleep is interrupted, the closer never runs and the window stays
					// until it is clicked.
					exc.printStackTrace();
					// can catch InvocationTargetException
					// can catch InterruptedException
				}
			}
		};

		setVisible(true);

		Thread splashThread = new Thread(waitRunner, "SplashThread");
		splashThread.start();
	}

	static void main(String[] pArgs)
	{
		// pArgs[0] is the image path; "done..." prints right away, because the constructor returns
		// while the window is still open.
		new Splash(pArgs[0], null, 5000);
		System.out.println("done...");
	}
}

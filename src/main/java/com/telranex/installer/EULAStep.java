/*
 * Builds the first wizard page. It loads a bundled HTML licence and checks the MD5 digest of that
 * licence against a fixed hex value. If the digest differs or cannot be computed, it ends the
 * process; otherwise it shows the licence in a read-only scrolling pane. Both hasNext and
 * hasPrevious return false, so the Accept button starts disabled. The button is enabled only when
 * the user scrolls near the bottom and the listener calls InstallerApp.enableNext. Going back is
 * not supported, so previous throws.
 */
package com.telranex.installer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installer step for displaying the EULA to a user
 * 
 */
public class EULAStep implements InstallerStep {

	/**
	 * Expected digest of the bundled EULA, compared as the lowercase hex string that
	 * BigInteger.toString(16) produces.
	 */
	private static final String EULA_HASH = "a653baf833bf9fe38f74f3287affc092";
	private InstallerApp app;
	private final Logger log = LoggerFactory.getLogger(EULAStep.class);

	public EULAStep(InstallerApp installerApp) {
		this.app = installerApp;
	}

	@Override
	public String getId() {
		return "EULA_STEP";
	}

	@Override
	public String getInstructionalText() {
		return app.getResourceMap().getString("eulaStep.instructional.text");
	}

	@Override
	public JPanel getContent() {
		// add a jpanel for the EULA step
		JPanel contentPanel = new JPanel(new MigLayout("wrap 1, fill"));
		contentPanel.setBackground(Color.WHITE);

		// The HTML pane
		JEditorPane editorPane = new JEditorPane();
		editorPane.setEditable(false);
		editorPane.setMargin(new Insets(10, 10, 10, 10));

		// Load up EULA from resources
		URL eulaURL = EULAStep.class.getResource("resources/EULA.html");
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(FileUtil.byteBufferFromURL(eulaURL));
			// Signum 1 reads the 16 digest bytes as a non-negative number. toString(16) drops
			// leading zeros, so a digest whose first byte is zero gives fewer than 32 characters,
			// and EULA_HASH must be written in that same form.
			String md5 = new BigInteger(1, messageDigest.digest()).toString(16);
			System.out.println("MD5: " + md5);
			// check to see we are reading the file we want to read.
			if (!md5.equals(EULA_HASH)) {
				// On a mismatch, a localized error dialog is shown and the JVM exits with status 1
				// before any panel is returned.
				JOptionPane.showMessageDialog(
						null,
						app.getResourceMap().getString("eulaStep.md5.error.message"),
						app.getResourceMap().getString("eulaStep.md5.error.title"),
						JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		if (eulaURL != null) {
			try {
				// setPage loads the HTML from the URL; a read failure is only logged, which leaves
				// the pane empty.
				editorPane.setPage(eulaURL);
			} catch (IOException e) {
				System.err.println("Attempted to read a bad URL: " + eulaURL);
			}
		} else {
			System.err.println("Couldn't find file: EULA.html");
		}

		// Put the editor pane in a scroll pane
		JScrollPane editorScrollPane = new JScrollPane(editorPane);
		editorScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		editorScrollPane.setMinimumSize(new Dimension(100, 100));
		editorScrollPane.setBackground(new Color(70, 151, 180));

		// Enable the next button once the user has scrolled near the end of the EULA
		editorScrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// Runs on every scroll bar change. Once the value passes the maximum minus 300,
				// Next is enabled; for example, a maximum of 2000 enables it at value 1701 and
				// above. Scrolling back up never disables it again.
				if (e.getAdjustable().getValue() > e.getAdjustable().getMaximum() - 300) {
					app.enableNext();
				}
			}
		});
		contentPanel.add(editorScrollPane, "grow, align center, gaptop 20px");
		return contentPanel;
	}

	/**
	 * Leaving this page is handled entirely by InstallerApp.onNext, so nothing happens here.
	 */
	@Override
	public void next() {
		// no-op
		return;
	}

	@Override
	public void previous() {
		// Throws because hasPrevious is false, which keeps the wizard's Previous button disabled
		// on this step.
		throw new UnsupportedOperationException("No possibility to hit previous step");
	}

	@Override
	public boolean hasNext() {
		// False keeps Next disabled until the scroll listener enables it.
		return false;
	}

	@Override
	public boolean hasPrevious() {
		return false;
	}

	@Override
	public String getPreviousText() {
		return PREVIOUS;
	}

	@Override
	public String getNextText() {
		return ACCEPT;
	}
}

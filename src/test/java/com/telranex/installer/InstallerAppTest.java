/*
 * End-to-end tests of the installer window, run through Gui: each test launches a fresh installer,
 * drives it on the event thread and checks what it shows or does. The EULA must be scrolled to its
 * end before Accept leads to the install step. There a path field, Browse and an Uninstall box
 * choose the action. Install and Uninstall write and remove real files under /usr/share, and each
 * exit the tests reach gives status 0.
 */
package com.telranex.installer;

import static com.telranex.installer.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telranex.installer.platform.LinuxInstallPlatform;

class InstallerAppTest {
	private static final String EULA_TEXT = "Please read the license agreement to its end, then click Accept to continue.";
	private static final String FILE_COPY_TEXT = "Choose where to install the STEC Device Manager, or tick Uninstall to remove it.";

	@TempDir
	Path tmp;

	/** The EULA's scroll bar, once the EULA is loaded. */
	private static JScrollBar eulaScrollBar(JFrame frame) {
		// A maximum above 600 is taken as the sign that the EULA text has been loaded into the
		// pane.
		return await(() -> {
			JScrollBar b = find(frame, JScrollPane.class, p -> true).getVerticalScrollBar();
			return b.getMaximum() > 600 ? b : null;
		});
	}

	/** Scrolls the EULA to its end, which enables Accept, and clicks it. */
	private static void accept(JFrame frame) {
		JScrollBar bar = eulaScrollBar(frame);
		onEdt(() -> bar.setValue(bar.getMaximum()));
		onEdt(() -> button(frame, "Accept").doClick());
	}

	@Test
	void startsOnTheEulaAndEnablesAcceptOnlyNearItsEnd() {
		JFrame frame = launch();
		JScrollBar bar = eulaScrollBar(frame);
		onEdt(() -> {
			assertEquals(650, frame.getWidth());
			assertEquals(475, frame.getHeight());
			assertEquals("STEC Device Manager Installer", frame.getTitle());
			assertNotNull(frame.getIconImage());
			assertNotNull(find(frame, JLabel.class, l -> l.getIcon() != null));
			assertNotNull(find(frame, JLabel.class, l -> EULA_TEXT.equals(l.getText())));
			assertNotNull(button(frame, "Cancel"));
			assertFalse(button(frame, "Previous").isEnabled());
			// At 100 the bar is far from the end, so Accept stays disabled; it turns on only at
			// the maximum.
			bar.setValue(100);
			assertFalse(button(frame, "Accept").isEnabled());
			bar.setValue(bar.getMaximum());
			assertTrue(button(frame, "Accept").isEnabled());
		});
	}

	@Test
	void acceptShowsTheInstallStepAndPreviousGoesBackToTheEula() {
		JFrame frame = launch();
		accept(frame);
		onEdt(() -> {
			assertNotNull(find(frame, JLabel.class, l -> FILE_COPY_TEXT.equals(l.getText())));
			assertEquals("/usr/share/stec/sdm/", find(frame, JTextField.class, f -> f.isShowing()).getText());
			// Ticking the only checkbox renames the action button to Uninstall, and unticking it
			// brings Install back, enabled.
			JCheckBox uninstall = find(frame, JCheckBox.class, c -> true);
			uninstall.doClick();
			assertNotNull(button(frame, "Uninstall"));
			uninstall.doClick();
			assertTrue(button(frame, "Install").isEnabled());

			// Going back resets the EULA step: Accept is disabled again, and Previous is disabled
			// on this first step.
			button(frame, "Previous").doClick();
			assertNotNull(find(frame, JLabel.class, l -> EULA_TEXT.equals(l.getText())));
			assertFalse(button(frame, "Accept").isEnabled());
			assertFalse(button(frame, "Previous").isEnabled());
		});
	}

	@Test
	void installsIntoTheBrowsedFolderThenUninstalls() throws Exception {
		File folder = Files.createDirectory(tmp.resolve("sdm")).toFile();
		// The path ends with the separator because the field check below expects that form.
		String path = folder.getAbsolutePath() + File.separator;
		try {
			JFrame frame = launch();
			accept(frame);
			// Clicked with invokeLater, so this thread goes on to wait for the chooser rather than
			// for the click to return.
			EventQueue.invokeLater(() -> button(frame, "Browse...").doClick());
			// The chooser is looked for in the first window owned by the frame.
			JFileChooser chooser = await(() -> find(frame.getOwnedWindows()[0], JFileChooser.class, c -> c.isShowing()));
			onEdt(() -> {
				chooser.setSelectedFile(folder);
				chooser.approveSelection();
			});
			assertEquals(path, onEdt(() -> find(frame, JTextField.class, f -> true).getText()));
			// Cleared so that the install's own message lands at index 0.
			messages.clear();
			EventQueue.invokeLater(() -> button(frame, "Install").doClick());
			// The install ends in exit status 0, which Gui catches instead of ending the test JVM.
			assertEquals(0, awaitExit());

			assertEquals("Please click on the HGST Device Manager icon in Recent Applications or System Tools", messages.get(0));
			for (String size : new String[] { "16x16", "22x22", "24x24", "32x32", "48x48" }) {
				assertTrue(new File("/usr/share/icons/hicolor/" + size + "/apps/stec-device-manager.png").exists(), size);
			}
			assertTrue(new File("/usr/share/icons/hicolor/scalable/apps/stec-device-manager.svg").exists());
			// The desktop entry runs the stec-device-manager link in the chosen folder, and sdmgui
			// starts javaws on the installed SDM.jnlp.
			String desktop = Files.readString(Path.of("/usr/share/applications/stec-device-manager.desktop"));
			assertTrue(desktop.contains("Exec=" + path + "stec-device-manager\n"), desktop);
			String sdmgui = Files.readString(folder.toPath().resolve("sdmgui"));
			assertTrue(sdmgui.contains("exec /usr/bin/javaws " + path + "SDM.jnlp\n"), sdmgui);
			String jnlp = Files.readString(folder.toPath().resolve("SDM.jnlp"));
			assertTrue(jnlp.contains("codebase=\"file://" + path + "\""), jnlp);
			assertFalse(new File(folder, "sdmdata.zip").exists());
			// Polled with await, which retries until the check is true.
			assertTrue(await(() -> Files.isSymbolicLink(folder.toPath().resolve("stec-device-manager"))));
			assertTrue(await(() -> new File(folder, "sdmgui").canExecute()));

			// A second launch with the same path and the box ticked uninstalls, removing the
			// folder, the desktop entry and the icons.
			JFrame again = launch();
			accept(again);
			onEdt(() -> {
				find(again, JTextField.class, f -> true).setText(path);
				find(again, JCheckBox.class, c -> true).doClick();
			});
			EventQueue.invokeLater(() -> button(again, "Uninstall").doClick());
			assertEquals(0, awaitExit());
			assertFalse(folder.exists());
			assertFalse(new File("/usr/share/applications/stec-device-manager.desktop").exists());
			assertFalse(new File("/usr/share/icons/hicolor/48x48/apps/stec-device-manager.png").exists());
			assertFalse(new File("/usr/share/icons/hicolor/scalable/apps/stec-device-manager.svg").exists());
		} finally {
			// Runs even when an assertion fails, so the folder and the files written under
			// /usr/share are removed.
			new LinuxInstallPlatform().uninstall(path);
		}
	}

	@Test
	void cancelAndEscapeExitWithZero() throws Exception {
		JFrame frame = launch();
		EventQueue.invokeLater(() -> button(frame, "Cancel").doClick());
		assertEquals(0, awaitExit());

		JFrame again = launch();
		// Cancel gets focus first so that the Escape pressed by Robot, a real key event, reaches
		// the installer window.
		onEdt(() -> button(again, "Cancel").requestFocusInWindow());
		await(() -> button(again, "Cancel").isFocusOwner());
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
		assertEquals(0, awaitExit());
	}
}

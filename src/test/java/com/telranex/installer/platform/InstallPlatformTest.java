/*
 * Tests the install platforms directly, without the installer window. The tests cover the
 * factory's single Linux platform, install failures on each platform, the JNLP lookup, and install
 * and uninstall on Windows, Mac and Solaris, checking the SDM.jnlp codebase and the desktop files
 * they write. Paths sit in a JUnit temporary folder and end with the separator. Tests that touch
 * system folders uninstall in a finally block.
 */
package com.telranex.installer.platform;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telranex.installer.Gui;
import com.telranex.installer.InstallerException;

class InstallPlatformTest {
	@TempDir
	Path tmp;

	static {
		// Loading Gui also installs its exit-catching security manager, so an exit from installer
		// code here throws instead of ending the JVM.
		Gui.messages.clear(); // starts the helper that answers the install's message dialog
	}

	private String folder(String name) {
		// Ends with the separator, the form the platform paths below take, for example tmp/sdm/.
		return tmp.resolve(name).toString() + File.separator;
	}

	@Test
	void theFactoryHandsOutOneLinuxPlatform() {
		InstallPlatform platform = InstallPlatformFactory.getInstallPlatform();
		assertInstanceOf(LinuxInstallPlatform.class, platform);
		// The factory returns the same instance on each call.
		assertSame(platform, InstallPlatformFactory.getInstallPlatform());
	}

	@Test
	void linuxInstallFailsWithoutWebStart() {
		String path = folder("sdm");
		LinuxInstallPlatform platform = new LinuxInstallPlatform() {
			@Override
			protected String getWebStartExecutable() {
				return "no-such-javaws";
			}
		};
		try {
			assertFalse(platform.install(path));
			assertFalse(new File(path, "sdmgui").exists());
		} finally {
			platform.uninstall(path);
		}
	}

	@Test
	void installFailsWhenTheDataCannotBeCopied() throws Exception {
		String path = folder("sdm");
		for (InstallPlatform platform : new InstallPlatform[] { new LinuxInstallPlatform(),
				new SolarisInstallPlatform(), new MacInstallPlatform(), new WindowsInstallPlatform() }) {
			// A folder standing where sdmdata.zip should be written makes the copy fail. It is
			// made again on each turn because the previous platform's uninstall may delete it.
			Files.createDirectories(Path.of(path, "sdmdata.zip")); // a folder stands where the data goes
			try {
				assertFalse(platform.install(path), platform.getClass().getSimpleName());
			} finally {
				platform.uninstall(path);
			}
		}
	}

	@Test
	void getJNLPPathRefusesAFolderWithoutSDMJnlp() {
		InstallerException e = assertThrows(InstallerException.class,
				() -> new MacInstallPlatform().getJNLPPath(tmp.toString()));
		assertEquals("Unable to find the SDM.jnlp", e.getMessage());
	}

	@Test
	void windowsInstallRewritesTheCodebaseAndUninstallRemovesTheEmptySTECFolder() throws Exception {
		// The nested folder with spaces tests both the codebase encoding and the removal of the
		// STEC parent folder.
		String path = folder("STEC/STEC Device Manager");
		WindowsInstallPlatform platform = new WindowsInstallPlatform();
		assertTrue(platform.install(path));
		// Install succeeds even though the web-start step alone fails here.
		assertFalse(platform.installUsingWebStart(path), "javaws.exe is not found here");
		assertFalse(new File(path, "sdmdata.zip").exists());
		String jnlp = Files.readString(Path.of(path, "SDM.jnlp"));
		// Spaces in the codebase URL become %20, so STEC Device Manager turns into
		// STEC%20Device%20Manager.
		assertTrue(jnlp.contains("codebase=\"file://" + tmp + "/STEC/STEC%20Device%20Manager/\""), jnlp);
		assertTrue(jnlp.contains("href=\"SDM.jnlp\""), jnlp);

		assertTrue(platform.uninstall(path));
		// Uninstall also removes the STEC parent once it is empty.
		assertFalse(tmp.resolve("STEC").toFile().exists());
	}

	@Test
	void macUninstallDeletesOnlyAFolderHoldingSDMJnlp() throws Exception {
		MacInstallPlatform platform = new MacInstallPlatform();
		String other = folder("other");
		Files.createDirectories(Path.of(other, "data"));
		// A folder without SDM.jnlp is left as it was, along with its data subfolder.
		platform.uninstall(other);
		assertTrue(new File(other, "data").exists());

		String path = folder("STEC Device Manager");
		assertTrue(platform.install(path));
		assertTrue(Files.readString(Path.of(path, "SDM.jnlp")).contains("codebase=\"file://" + tmp + "/STEC%20Device%20Manager/\""));
		platform.uninstall(path);
		assertFalse(new File(path).exists());
	}

	@Test
	void solarisInstallsAndUninstallsWithItsOwnTexts() throws Exception {
		String path = folder("sdm");
		SolarisInstallPlatform platform = new SolarisInstallPlatform();
		try {
			assertTrue(platform.install(path));
			String sdmgui = Files.readString(Path.of(path, "sdmgui"));
			// The Solaris sdmgui adds an xhost grant for the local root user before it starts
			// javaws.
			assertTrue(sdmgui.contains("xhost +si:localuser:root\n"), sdmgui);
			assertTrue(sdmgui.contains("exec /usr/bin/javaws " + path + "SDM.jnlp\n"), sdmgui);
			String desktop = Files.readString(Path.of("/usr/share/applications/stec-device-manager.desktop"));
			assertTrue(desktop.contains("Comment=Manage HGST, Inc. SSD (Solid State Storage Devices)\nExec=" + path + "stec-device-manager\n"), desktop);
			assertTrue(new File("/usr/share/icons/hicolor/32x32/apps/stec-device-manager.png").exists());
			assertTrue(Gui.await(() -> Files.isSymbolicLink(Path.of(path, "stec-device-manager"))));

			assertTrue(platform.uninstall(path));
			assertFalse(new File(path).exists());
			assertFalse(new File("/usr/share/applications/stec-device-manager.desktop").exists());
			assertFalse(new File("/usr/share/icons/hicolor/32x32/apps/stec-device-manager.png").exists());
		} finally {
			platform.uninstall(path);
		}
	}
}

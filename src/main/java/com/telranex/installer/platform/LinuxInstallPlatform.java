/*
 * Installs the desktop launcher on Linux. install copies icons into the hicolor theme and
 * refreshes the GTK icon cache. It then writes a shell launch script that runs the Web Start
 * executable on SDM.jnlp in the install directory, and writes a desktop entry. When consolehelper
 * and its config directories exist, it also writes PAM and console.apps files and links
 * consolehelper under the launch name; otherwise it links the script itself. It finishes with the
 * base install, and uninstall deletes these files and the install directory's direct entries.
 */
package com.telranex.installer.platform;

import com.telranex.installer.InstallerApp;
import com.telranex.installer.InstallerException;

import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxInstallPlatform extends AbstractInstallPlatform {
	private final Logger log = LoggerFactory
			.getLogger(LinuxInstallPlatform.class);

	@Override
	public String getInitialPath() {
		// The trailing slash matters, because the templates append file names straight after {0}
		// or {1}: a path like "/opt/app/" yields "/opt/app/SDM.jnlp". Whether mkdirs succeeded is
		// not checked.
		String initialPath = "/usr/share/stec/sdm/";
		File initialPathFile = new File(initialPath);
		if (!initialPathFile.exists()) {
			initialPathFile.mkdirs();
		}
		return initialPath;
	}

	@Override
	public boolean install(String path) {
		try {
			//
			// install icons for different resolutions (16x16,22x22,24x24,32x32,48x48,scalable)
			//
			copyIcons();

			//
			// create run command
			//
			String sdmguiText = sdmgui.format(new Object[] {
					getWebStartPath(), path });
			// Ensures the install directory exists before the script is written into it.
			File sdmguiFile = new File(path);
			if (!sdmguiFile.exists()) {
				sdmguiFile.mkdirs();
			}
			// Reassigned to the script file itself; the chmod and symlink steps below use this
			// File, so this must stay before them.
			sdmguiFile = new File(path + File.separatorChar + "sdmgui");
			// A write failure throws InstallerException, which the catch below turns into a false
			// return, so the base install is then never reached.
			boolean sdmguiWriteWorked = writeFile(sdmguiFile, sdmguiText);
			if (!sdmguiWriteWorked) {
				throw new InstallerException(
						"Unable to write to sdmgui, failing");
			}

			//
			// create desktop shortcut
			//
			String desktopText = desktopShortcut.format(new Object[] { path });
			// Goes into the system applications directory; its Exec line points at path plus the
			// launch name, which only exists once one of the symlinks below is made.
			File desktopFile = new File("/usr/share/applications",
					"stec-device-manager.desktop");
			boolean desktopShortcutWriteWorked = writeFile(desktopFile, desktopText);
			if (!desktopShortcutWriteWorked) {
				throw new InstallerException("Unable to write the desktop shortcut file, failing");
			}
			//
			// if console helper exists, use it
			//
			if (new File("/usr/bin/consolehelper").exists()
					&& new File("/etc/security/console.apps").exists()
					&& new File("/etc/pam.d").exists()) {
				//
				// if there is a /usr/share/applications, load the desktop shortcut resource
				//
				if (new File("/usr/share/applications").exists()) {
					String desktopLink = "/desktop/stec-device-manager.desktop";
					InputStream desktopInstream = InstallerApp.class
							.getResourceAsStream(desktopLink);
				}

				// write the pam file, pam.d/stec-device-manager
				File pamFile = new File("/etc/pam.d", "stec-device-manager");
				// With consolehelper present, the PAM file and console.apps entry make it
				// authenticate through the config-util stack and run PROGRAM, the sdmgui script,
				// as root.
				writeFile(pamFile, pamText);

				String consoleAppText = consoleAppFormat
						.format(new Object[] { path });
				writeFile(new File("/etc/security/console.apps",
						"stec-device-manager"), consoleAppText);
				// chmod a+x sdmgui
				// ln -s /usr/bin/consolehelper <path>/stec-device-manager
				runApp(new String[] { "chmod", "a+x",
						sdmguiFile.getAbsolutePath() });
				// The launch name becomes a symlink to consolehelper, matching the console.apps
				// file name written above; ln -s fails if that link already exists.
				runApp(new String[] { "ln", "-s", "/usr/bin/consolehelper",
						path + File.separatorChar + "stec-device-manager" });

			} else if (new File("/usr/share/applications").exists()) {
				//
				// sdmgui file needs some work after we write it out.
				//
				String desktopLink = "/desktop/stec-device-manager.desktop";
				InputStream desktopInstream = InstallerApp.class
						.getResourceAsStream(desktopLink);
				// chmod a+x sdmgui
				// ln -s <path>/sdmgui <path>/stec-device-manager
				runApp(new String[] { "chmod", "a+x",
						sdmguiFile.getAbsolutePath() });
				// Without consolehelper, the launch name links straight to the script, so it runs
				// as the invoking user.
				runApp(new String[] { "ln", "-s",
						sdmguiFile.getAbsolutePath(),
						path + File.separatorChar + "stec-device-manager" });

			}
			// The base install runs only after the Linux-specific files are in place, and its
			// false result is passed through.
			if (!super.install(path)) {
				return false;
			}
		} catch (InstallerException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// installer app is loading /desktop directory
	String[] icons = { "stec-icon-16x16.png", "stec-icon-22x22.png",
			"stec-icon-24x24.png", "stec-icon-32x32.png","stec-icon-48x48.png","stec-icon.svg" };
	/**
	 * Parallel to icons: entry i of each array pairs a file with its theme size directory, so both
	 * must keep the same length and order.
	 */
	String[] iconDimensions = { "16x16", "22x22","24x24", "32x32", "48x48", "scalable" };

	private void copyIcons() {

		for (int i = 0; i < iconDimensions.length; i++) {
			// For i = 0 this gives /usr/share/icons/hicolor/16x16/apps.
			String iconPath = "/usr/share/icons/hicolor/"+iconDimensions[i]+"/apps";
			File iconPathFile = new File(iconPath);
			System.out.println("Icon Path [" + iconPathFile.getAbsolutePath() + "]: "
					+ iconPathFile.exists());
			if (!iconPathFile.exists()) {
				boolean iconPathExists = iconPathFile.mkdirs();
				System.out.println("Icon Path [" + iconPathFile.getAbsolutePath() + "]: "
						+ iconPathExists);
			}
			// Checked again because mkdirs can fail, for instance without write permission; the
			// icon is then skipped rather than copied.
			if (new File(iconPath).exists()) {
				String iconNamePath = "/desktop/" + icons[i];
				InputStream stream = InstallerApp.class
						.getResourceAsStream(iconNamePath);
				// Every size gets the same base name, matching Icon= in the desktop entry; only
				// the extension follows the source, so the SVG lands under scalable with the .svg
				// name.
				String filename = "stec-device-manager.svg";
				if (icons[i].endsWith("png")) {
					filename = "stec-device-manager.png";
				}
				copyFileToDestination(stream, new File(iconPath,filename));
			}
		}
		// Rebuilt once after all copies so desktops see the new icons; -f forces the rebuild.
		updateIconCache();
	}

	@Override
	public boolean uninstall(String path) {
		// Reverses install: icons, the desktop entry, the PAM and console.apps files, then the
		// install directory.
		removeIcons();
		deleteFile(new File("/usr/share/applications/stec-device-manager.desktop"));
		deleteFile(new File("/etc/pam.d/stec-device-manager"));
		deleteFile(new File("/usr/bin/stec-device-manager"));
		deleteFile(new File("/etc/security/console.apps/stec-device-manager"));

		File installDirectory = new File(path);
		// list returns null when path is not a readable directory, and nothing is deleted then.
		// Only direct entries are removed, so a non-empty subdirectory stays and the final
		// directory delete fails.
		String[] sdmFiles = installDirectory.list();
		if (sdmFiles != null) {
			for (String sdmFile : sdmFiles) {
				System.out.println("Deleting file: " + sdmFile);
				new File(installDirectory, sdmFile).delete();
			}
		}
		System.out.println("Deleting from directory: " + installDirectory);
		boolean worked = installDirectory.delete();
		System.out.println("Delete was " + (worked ? "successful" : "unsuccessful"));
		// True is returned whatever the deletes did; failure shows only in the printed message.
		return true;
	}
	
	private void removeIcons() {
		for (String iconDimension: iconDimensions) {
			// Runs for every dimension including scalable, where no PNG was written; the SVG there
			// is deleted separately below.
			deleteFile(new File("/usr/share/icons/hicolor/"+iconDimension + "/apps/stec-device-manager.png"));			
		}
		deleteFile(new File("/usr/share/icons/hicolor/scalable/apps/stec-device-manager.svg"));		
		updateIconCache();
	}

	private void updateIconCache() {
		runApp(new String[] { "/usr/bin/gtk-update-icon-cache", "-f", "/usr/share/icons/hicolor" });
	}

	@Override
	protected String getWebStartExecutable() {
		return "javaws";
	}

	/**
	 * PAM config for consolehelper: auth, account and session each include the config-util stack.
	 */
	private final String pamText = "#%PAM-1.0\n"
			+ "auth\t\tinclude\t\tconfig-util\n"
			+ "account\t\tinclude\t\tconfig-util\n"
			+ "session\t\tinclude\t\tconfig-util\n";

	/**
	 * {0} is the install path with its trailing slash, so PROGRAM names the sdmgui script.
	 */
	private final MessageFormat consoleAppFormat = new MessageFormat(
			"PROGRAM={0}sdmgui\n" + "SESSION=true\n" + "USER=root\n"
					+ "FALLBACK=no");

	/**
	 * {0} is the install path, so Exec runs the launch-name symlink; the X-KDE keys ask KDE to run
	 * it as root.
	 */
	private final MessageFormat desktopShortcut = new MessageFormat(
			"[Desktop Entry]\n"
					+ "Name=HGST Device Manager (HDM)\n"
					+ "Comment=Manage HGST, Inc. SSDs (Solid State Drives)\n"
					+ "Exec={0}stec-device-manager\n"
					+ "Icon=stec-device-manager\n" + "Terminal=false\n"
					+ "Type=Application\n" + "Categories=System;Monitor;\n"
					+ "X-SuSE-translate=true\n"
					+ "X-KDE-SubstituteUID=true\n"
					+ "X-KDE-RootOnly=true\n");

	/**
	 * {0} is the getWebStartPath value and {1} the install directory. DISPLAY and
	 * XAUTHLOCALHOSTNAME get defaults when unset, and XAUTHORITY is dropped without consolehelper.
	 * The echo and logger lines run only if exec fails.
	 */
	private final MessageFormat sdmgui = new MessageFormat(
			"#!/bin/sh\n"
					+ "\n"
					+ "if [ -z \"$DISPLAY\" ]\n"
					+ "then\n"
					+ "   DISPLAY=:0.0\n"
					+ "fi\n"
					+ "\n"
					+ "if [ -z \"$XAUTHLOCALHOSTNAME\" ]\n"
					+ "then\n"
					+ "    XAUTHLOCALHOSTNAME=localhost\n"
					+ "fi\n"
					+ "\n"
					+ "export DISPLAY XAUTHLOCALHOSTNAME\n"
					+ "\n"
					+ "if [ ! -x /usr/bin/consolehelper ]\n"
					+ "then\n"
					+ "    unset XAUTHORITY\n"
					+ "fi\n"
					+ "\n"
					+ "LD_LIBRARY_PATH=/usr/share/stec/sdm\n"
					+ "exec {0} {1}SDM.jnlp\n" + "\n" + "echo sdmgui"
					+ " needs javaws in the PATH\n"
					+ "logger sdmgui needs javaws in the PATH\n" + "exit 1\n"
					+ "");
}

package com.telranex.installer.platform;

import com.telranex.installer.InstallerApp;
import com.telranex.installer.InstallerException;

import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles installing the application on a Solaris OS.
 *
 */
public class SolarisInstallPlatform extends AbstractInstallPlatform {

	/** Instance of the application logger class. */
	private final Logger log = LoggerFactory.getLogger(SolarisInstallPlatform.class);

	/**
	 * Returns the platform specific path that will be default as the installation
	 * location of the product.
	 */
	public String getInitialPath() {
		// The trailing slash matters because the templates append file names directly to the path.
		// For example, "{1}SDM.jnlp" becomes "/usr/share/stec/sdm/SDM.jnlp".
		String initialPath = "/usr/share/stec/sdm/";
		File initialPathFile = new File(initialPath);
		if (!initialPathFile.exists()) {
			initialPathFile.mkdirs();
		}
		return initialPath;
	}

	/**
	 * Installs the application to disk in the specified path.
	 *
	 * @param path Full path to the application destination on disk.
	 *
	 * @return Returns true if installation was successful, and false otherwise.
	 */
	@Override
	public boolean install(String path) {
		try {
			copyIcons();

			// {0} is the Web Start executable and {1} is the install path. The path must end with
			// a separator. MessageFormat treats apostrophes as quotes, so no template may contain
			// a bare one.
			String sdmguiText = sdmgui.format(new Object[] { getWebStartPath(), path });

			File sdmguiFile = new File(path);
			if (!sdmguiFile.exists()) {
				sdmguiFile.mkdirs();
			}
			// Only the script and the desktop entry are required. Failing to write either one ends
			// the install with false.
			sdmguiFile = new File(path + File.separatorChar + "sdmgui");
			boolean sdmguiWriteWorked = writeFile(sdmguiFile, sdmguiText);
			if (!sdmguiWriteWorked) {
				throw new InstallerException("Unable to write to sdmgui, failing");
			}

			String desktopText = desktopShortcut.format(new Object[] { path });
			// Menu shortcut under "/usr/share/applications".
			File desktopFile = new File("/usr/share/applications", "stec-device-manager.desktop");
			boolean desktopShortcutWriteWorked = writeFile(desktopFile, desktopText);
			if (!desktopShortcutWriteWorked) {
				throw new InstallerException("Unable to write the desktop shortcut file, failing");
			}

			// The consolehelper route needs its binary, the console.apps directory and the PAM
			// directory. Otherwise the link points straight at the script.
			if ((new File("/usr/bin/consolehelper")).exists() && (new File("/etc/security/console.apps")).exists()
					&& (new File("/etc/pam.d").exists())) {
				if ((new File("/usr/share/applications")).exists()) {
					String desktopLink = "/desktop/stec-device-manager.desktop";
					InstallerApp.class.getResourceAsStream(desktopLink);
				}

				// Make a PAM menu item
				File pamFile = new File("/etc/pam.d", "stec-device-manager");
				writeFile(pamFile, pamText);

				// The console.apps file has the same name as the link created below.
				// consolehelper, started through that name, uses it to run {path}sdmgui as root.
				String consoleAppText = consoleAppFormat.format(new Object[] { path });
				writeFile(new File("/etc/security/console.apps", "stec-device-manager"), consoleAppText);

				// make sure it's executable
				runApp(new String[] { "chmod", "a+x", sdmguiFile.getAbsolutePath() });

				// Link consolehelper into the install path so the program is started through it
				runApp(new String[] { "ln", "-s", "/usr/bin/consolehelper",
						path + File.separatorChar + "stec-device-manager" });

			} else if ((new File("/usr/share/applications")).exists()) {
				String desktopLink = "/desktop/stec-device-manager.desktop";
				InstallerApp.class.getResourceAsStream(desktopLink);

				// make executable
				runApp(new String[] { "chmod", "a+x", sdmguiFile.getAbsolutePath() });

				// Create a link
				runApp(new String[] { "ln", "-s", sdmguiFile.getAbsolutePath(),
						path + File.separatorChar + "stec-device-manager" });
			}

			// The base install runs last, after the platform files, and its result becomes the
			// return value.
			return super.install(path);
		} catch (InstallerException e) {
			// An InstallerException ends in false instead of propagating.
			e.printStackTrace();
		}

		return false;
	}

	/** Listing of icons we copy to the system for the desktop integration. */
	String icons[] = { "stec-icon-16x16.png", "stec-icon-22x22.png", "stec-icon-24x24.png", "stec-icon-32x32.png",
			"stec-icon-48x48.png", "stec-icon.svg" };

	/**
	 * Icon size folder names in the freedesktop.org hicolor icon theme layout, matching the entries of
	 * {@link #icons} by index.
	 */
	String iconDimensions[] = { "16x16", "22x22", "24x24", "32x32", "48x48", "scalable" };

	/**
	 * Copies the icons used for desktop integration on our Solaris, Linux or other *nix system.
	 */
	private void copyIcons() {
		// The loop is bounded by iconDimensions, so icons needs at least as many entries. The two
		// arrays pair by index.
		for (int i = 0; i < iconDimensions.length; i++) {
			String iconPath = "/usr/share/icons/hicolor/" + iconDimensions[i] + "/apps";

			File iconPathFile = new File(iconPath);

			System.out.println("Icon Path [" + iconPathFile.getAbsolutePath() + "]: " + iconPathFile.exists());
			if (!iconPathFile.exists()) {
				boolean iconPathExists = iconPathFile.mkdirs();
				System.out.println("Icon Path [" + iconPathFile.getAbsolutePath() + "]: " + iconPathExists);
			}

			// Only try to copy an icon if the icon folder exists.
			if ((new File(iconPath)).exists()) {
				String iconNamePath = "/desktop/" + icons[i];
				InputStream stream = InstallerApp.class.getResourceAsStream(iconNamePath);
				
				// Every PNG size is written under the same name in its own size folder, and only
				// the scalable entry is an SVG. Both match the Icon=stec-device-manager line.
				String filename = "stec-device-manager.svg";
				if(icons[i].endsWith("png")) {
				  filename = "stec-device-manager.png";
				}
				copyFileToDestination(stream, new File(iconPath, filename));
			}
		}

		// The hicolor cache is rebuilt once, after all sizes are in place.
		updateIconCache();

	}

	/**
	 * Uninstalls the application on a Solaris OS.
	 *
	 * @param path Path on disk to uninstall the application from.
	 *
	 * @return true if uninstall was successful, false otherwise.
	 *
	 */
	@Override
	public boolean uninstall(String path) {
		removeIcons();

		// Desktop Icon
		deleteFile(new File("/usr/share/applications/stec-device-manager.desktop"));

		// PAM Menu
		deleteFile(new File("/etc/pam.d/stec-device-manager"));

		// Console Link
		deleteFile(new File("/usr/bin/stec-device-manager"));

		// Console apps
		deleteFile(new File("/etc/security/console.apps/stec-device-manager"));

		File installDirectory = new File(path);
		String[] sdmFiles = installDirectory.list();
		// list() returns null when path is not a directory. In that case only the directory delete
		// below is attempted.
		if (sdmFiles != null) {
			for (String sdmFile : sdmFiles) {
				System.out.println("Deleting file: " + sdmFile);
				// Only direct children are deleted. A leftover subdirectory makes the directory
				// delete fail.
				new File(installDirectory, sdmFile).delete();
			}
		}

		System.out.println("Deleting from directory: " + installDirectory);
		boolean worked = installDirectory.delete();
		System.out.println("Delete was " + (worked ? "successful" : "unsuccessful"));

		// Always reports success; the individual delete results are only printed.
		return true;
	}

	/** Removes the icons used for desktop integration */
	private void removeIcons() {
		for (String iconDimension : iconDimensions) {
			deleteFile(new File("/usr/share/icons/hicolor/" + iconDimension + "/apps/stec-device-manager.png"));
		}
		// The PNG loop also visits "scalable", where no PNG is written, so the SVG there is
		// removed separately.
		deleteFile(new File("/usr/share/icons/hicolor/scalable/apps/stec-device-manager.svg"));
		updateIconCache();
	}

	/**
	 * Updates the icon cache for the system using gtk-update-icon-cache.
	 */
	private void updateIconCache() {
		runApp(new String[] { "/usr/bin/gtk-update-icon-cache", "-f", "/usr/share/icons/hicolor" });
	}

	/**
	 * Return the name of the webstart executable for this platform.
	 */
	@Override
	protected String getWebStartExecutable() {
		return "javaws";
	}

	/** Login configuration file -- For authentication and root privs. For the menu. */
	private final String pamText = "#%PAM-1.0\n" + "auth\t\tinclude\t\tconfig-util\n" + "account\t\tinclude\t\tconfig-util\n"
			+ "session\t\tinclude\t\tconfig-util\n";

	/** Console file message format. Used to run elevated tasks. */
	private final MessageFormat consoleAppFormat = new MessageFormat(
			"PROGRAM={0}sdmgui\n"
	        + "SESSION=true\n"
	        + "USER=root\n"
	        + "FALLBACK=no");

	/** Desktop shortcuts message format. */
	private final MessageFormat desktopShortcut = new MessageFormat(
			"[Desktop Entry]\n"
			+ "Name=HGST Device Manager (HDM)\n"
			+ "Comment=Manage HGST, Inc. SSD (Solid State Storage Devices)\n"
			+ "Exec={0}stec-device-manager\n"
			+ "Icon=stec-device-manager\n"
			+ "Terminal=false\n"
			+ "Type=Application\n"
			+ "Categories=System;Monitor;\n"
			+ "X-SuSE-translate=true\n" 
			+ "X-KDE-SubstituteUID=true\n"
			+ "X-KDE-RootOnly=true\n");

	/** Sdmgui script. */
	private final MessageFormat sdmgui = new MessageFormat(
			  "#!/bin/sh\n" 
			+ "\n"
			+ "xhost +si:localuser:root\n"
			+ "xhost\n"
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
			+ "exec {0} {1}SDM.jnlp\n"
			+ "\n"
			+ "echo sdmgui needs javaws in the PATH\n"
			+ "logger sdmgui needs javaws in the PATH\n"
			+ "exit 1\n");

}

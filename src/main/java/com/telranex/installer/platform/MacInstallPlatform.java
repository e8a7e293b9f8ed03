/*
 * Installs on macOS into a fixed Applications folder: install runs the base install and, only if
 * that succeeds, installUsingWebStart on the same path. uninstall removes the folder's direct
 * entries and the folder itself, but only when SDM.jnlp is present there.
 */
package com.telranex.installer.platform;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacInstallPlatform extends AbstractInstallPlatform {
	private final Logger log = LoggerFactory
			.getLogger(MacInstallPlatform.class);
	private static final String MAC_INSTALL_PATH = "/Applications/STEC Device Manager/";

	@Override
	public String getInitialPath() {
		// Creates the default folder if missing, without checking whether mkdirs succeeded; the
		// returned path ends in a slash.
		String initialPath = MAC_INSTALL_PATH;
		File initialPathFile = new File(initialPath);
		if (!initialPathFile.exists()) {
			initialPathFile.mkdirs();
		}
		return initialPath;
	}

	@Override
	public boolean install(String path) {
		if (!super.install(path)) {
			return false;
		}
		installUsingWebStart(path);
		return true;
	}

	@Override
	protected String getWebStartExecutable() {
		return "javaws";
	}
	
	@Override
	public boolean uninstall(String path) {
		// Nothing is deleted unless SDM.jnlp is in path. Only direct entries are removed, so a
		// non-empty subfolder makes the final delete fail, and true is returned either way.
		File jnlpExists = new File(path, "SDM.jnlp");
		if (jnlpExists.exists()) {
			File installDirectory = new File(path);
			String[] sdmFiles = installDirectory.list();
			for (String sdmFile : sdmFiles) {
				System.out.println("Deleting file: " + sdmFile);
				new File(installDirectory, sdmFile).delete();
			}
			System.out.println("Deleting from directory: " + installDirectory);
			boolean worked = installDirectory.delete();
			System.out.println("Delete was " + (worked ? "successful" : "unsuccessful"));
		}
		return true;
	}

}

/*
 * Common contract for the per-OS installers: an initial path, install and uninstall, plus the
 * shared archive name.
 */
package com.telranex.installer.platform;

import com.telranex.installer.InstallerException;

public interface InstallPlatform {
	public static final String SDMDATA_FILE = "sdmdata.zip";

	public String getInitialPath() throws InstallerException;

	public boolean install(String path);

	public boolean uninstall(String path);

}

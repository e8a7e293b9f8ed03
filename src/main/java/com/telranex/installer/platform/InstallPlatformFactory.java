/*
 * Picks one InstallPlatform from JNA's OS checks, tried in order (Windows, Linux, Mac, Solaris),
 * and caches it in a static field for later calls. On any other OS nothing is cached, so every
 * call throws UnsupportedOperationException.
 */
package com.telranex.installer.platform;

import com.sun.jna.Platform;

public class InstallPlatformFactory {
	private static InstallPlatform INSTALL_PLATFORM;

	private InstallPlatformFactory() {
		// Don't instantiate this class
	}

	public static InstallPlatform getInstallPlatform() {
		if (INSTALL_PLATFORM != null) {
			return INSTALL_PLATFORM;
		}
		if (Platform.isWindows()) {
			INSTALL_PLATFORM = new WindowsInstallPlatform();
		} else if (Platform.isLinux()) {
			INSTALL_PLATFORM = new LinuxInstallPlatform();
		} else if (Platform.isMac()) {
			INSTALL_PLATFORM = new MacInstallPlatform();

		} else if (Platform.isSolaris()) {
			INSTALL_PLATFORM = new SolarisInstallPlatform();

		} else {
			throw new UnsupportedOperationException(
					"Your platform is not supported by this program");
		}
		return INSTALL_PLATFORM;
	}
}

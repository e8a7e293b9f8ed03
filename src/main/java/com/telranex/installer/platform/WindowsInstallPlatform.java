package com.telranex.installer.platform;

import com.telranex.installer.InstallerException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeMapped;
import com.sun.jna.PointerType;
import com.sun.jna.win32.W32APIFunctionMapper;
import com.sun.jna.win32.W32APITypeMapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows installer for Windows. Defines installation for Windows.
 *
 */
public class WindowsInstallPlatform extends AbstractInstallPlatform {

	/**  Application logger. */
	private final Logger log = LoggerFactory.getLogger(WindowsInstallPlatform.class);

	/**
	 * Returns the default initial installation path for the application
	 * using the Shell32 API. Will create the directory automatically if it needs
	 * to.
	 *
	 * @return Full default installation path.
	 * @throws InstallerException
	 */
	public String getInitialPath() throws InstallerException {
		// A null owner and a null token request the folder for the current user.
		HWND hwndOwner = null;
		int nFolder = Shell32.CSIDL_PROGRAM_FILES;
		HANDLE hToken = null;
		int dwFlags = Shell32.SHGFP_TYPE_CURRENT;
		// The API writes without checking the length, so the buffer is sized to MAX_PATH.
		char[] pszPath = new char[Shell32.MAX_PATH];
		String path = null;
		
		// With the UNICODE mappers, this binds to the wide-character export and fills pszPath with
		// UTF-16 text.
		int hResult = Shell32.INSTANCE.SHGetFolderPath(hwndOwner, nFolder, hToken, dwFlags, pszPath);
		if (Shell32.S_OK == hResult) {
			path = new String(pszPath);
			// The path is NUL-terminated inside the fixed buffer, and everything from the first
			// NUL onward is dropped.
			int len = path.indexOf('\0');
			path = path.substring(0, len);
			// For example, this gives "C:\Program Files\STEC\STEC Device Manager\", which ends
			// with a separator.
			path = path + File.separatorChar + "STEC" + File.separatorChar + "STEC Device Manager" + File.separatorChar;
		} else {
			throw new InstallerException("Error finding path to Program Files directory:" + hResult);
		}

		File f=new File(path);
		f.mkdirs();
		return path;
	}

	/**
	 * Installs the application to disk on the Windows installation path.
	 *
	 * @param path Full path to the application to be installed.
	 *
	 * @return True if the installation worked, false if not.
	 */
	@Override
	public boolean install(String path) {
		// Web Start is invoked only after the base install succeeds.
		if (!super.install(path)) {
			return false;
		}
		installUsingWebStart(path);
		return true;
	}

	/**
	 * Returns the webstart executable name.
	 *
	 * @return Webstart executable for Windows installs.
	 *
	 */
	@Override
	protected String getWebStartExecutable() {
		return "javaws.exe";
	}

	/**
	 *
	 * Uninstalls the running java application.
	 *
	 * @param path Path on the disk to uninstall the application from.
	 *
	 * @return True if uninstall was a success, false if not.
	 *
	 */
	@Override
	public boolean uninstall(String path) {

		uninstallUsingWebstart(path);

		File jnlpExists = new File(path, "SDM.jnlp");

		// Files are removed only when SDM.jnlp is present, so a path that does not hold this
		// install is left untouched.
		if (jnlpExists.exists()) {

			
			File installDirectory = new File(path);
			String[] sdmFiles = installDirectory.list();
			for (String sdmFile : sdmFiles) {
				System.out.println("Deleting file: " + sdmFile);
				// Only direct children are deleted. The directory delete fails if a subdirectory
				// remains.
				new File(installDirectory, sdmFile).delete();
			}

			System.out.println("Deleting from directory: " + installDirectory);
			boolean worked = installDirectory.delete();
			System.out.println("Delete was " + (worked ? "successful" : "unsuccessful"));

			System.out.println("Parent File.list:" + installDirectory.getParentFile().list().length);
			System.out.println("Parent name:" + installDirectory.getParent());
			// The vendor folder created by getInitialPath is removed only when it is empty and its
			// name ends in "STEC".
			if (installDirectory.getParentFile().list().length == 0 &&
					installDirectory.getParent().endsWith("STEC")) {
				boolean topLevelDirectoryRemove = installDirectory.getParentFile().delete();
				System.out.println("Delete top-level directory was " + (topLevelDirectoryRemove ? "successful" : "unsuccessful"));
			}
		}

		// Returns true whether or not the deletes succeed or SDM.jnlp exists.
		return true;
	}

	/* Win32 shell functions and constants */
	/**
	 * Map using unicode on windows.
	 */
	private static Map<String, Object> OPTIONS = new HashMap<String, Object>();
	static {
			// The type mapper passes strings and chars as wide characters. The function mapper
			// adds the W suffix to names such as SHGetFolderPath.
			OPTIONS.put("type-mapper", W32APITypeMapper.UNICODE);
			OPTIONS.put("function-mapper", W32APIFunctionMapper.UNICODE);
		}
	
	/**
	 * Shell32 dll API.
	 *
	 */
	static interface Shell32 extends Library {
		public static final int MAX_PATH = 260;
        public static final int CSIDL_LOCAL_APPDATA = 28;
        /**
         * CSIDL_PROGRAM_FILES identifies the Program Files folder, which getInitialPath uses as
         * its base.
         */
        public static final int CSIDL_PROGRAM_FILES = 38;
        public static final int SHGFP_TYPE_CURRENT = 0;   // Get current, not default value
        public static final int SHGFP_TYPE_DEFAULT = 1;   // Get default value

        public static final int S_OK = 0;

        static Shell32 INSTANCE =
                        Native.loadLibrary("shell32", Shell32.class,
                        OPTIONS);

                /**
                 * Retrieves the path of a folder as a string. [Warning: This function
                 * does not verify that the buffer pointed to by pszPath is large
                 * enough to hold the returned path. [/Warning] Therefore, to avoid
                 * buffer overruns, your applications should always ensure that
                 * pszPath is at least MAX_PATH characters in size.]
                 *
                 * @param hwndOwner
                 *            Reserved
                 * @param nFolder
                 *            A CSIDL value that identifies the folder whose path is to be
                 *            retrieved.
                 * @param hToken
                 *            An access token that can be used to represent a particular
                 *            user.
                 * @param dwFlags
                 *            Flags to specify which path is to be
                 *            returned. @return This function can return one of the
                 *            following values. S_OK Value = 0 The folder path was
                 *            found and returned. Other values Indicate failure. See the
                 *            HRESULT error codes for values and meanings.
                 */
                int SHGetFolderPath(HWND hwndOwner, int nFolder, HANDLE hToken,
                                int dwFlags, char[] pszPath);
                
        }

	/**
	 * Native window handle.
	 *
	 */
    static class HWND extends HANDLE {
    }

	/**
	 * Native handle.
	 *
	 */
    static class HANDLE extends PointerType implements NativeMapped {
    }

}

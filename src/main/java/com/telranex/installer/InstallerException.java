/*
 * Checked exception with a message, thrown when the platform cannot supply its starting path.
 */
package com.telranex.installer;

public class InstallerException extends Exception {

    public InstallerException(String str) {
        super(str);
    }

}

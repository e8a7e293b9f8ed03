package com.sun.jna;

import java.io.File;
import java.io.FilenameFilter;

final class NativeLibraryClosure2 implements FilenameFilter {
    private final String libName;
    
    NativeLibraryClosure2(String libName) {
	this.libName = libName;
    }
    
    public boolean accept(File dir, String filename) {
	return ((filename.startsWith(new StringBuffer().append("lib").append(libName).append(".so").toString()) || filename.startsWith(new StringBuffer().append(libName).append(".so").toString()) && libName.startsWith("lib")) && NativeLibrary._access$000(filename));
    }
}

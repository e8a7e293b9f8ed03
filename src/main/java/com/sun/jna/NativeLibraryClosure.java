package com.sun.jna;

class NativeLibraryClosure extends com.sun.jna.Function {
    private final NativeLibrary owner;
    
    NativeLibraryClosure(NativeLibrary owner, NativeLibrary library, String functionName, int callFlags) {
	super(library, functionName, callFlags);
	this.owner = owner;
    }
    
    // Returns the last native error code instead of calling the function.
    Object invoke(Object[] args, Class returnType, boolean allowObjects) {
	return new Integer(Native.getLastError());
    }
}

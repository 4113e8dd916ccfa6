package com.evdarix.lib.pdfreader;

/**
 * Its only constant, licenseKey, is always null.
 */
public final class ReaderConstants {
	
	public static final String licenseKey = null;
	
}

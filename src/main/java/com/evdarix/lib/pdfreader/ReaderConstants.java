package com.evdarix.lib.pdfreader;

/**
 * Its only constant, VALUE, is always null.
 */
public final class ReaderConstants {
	
	public static final String VALUE = null;
	
}

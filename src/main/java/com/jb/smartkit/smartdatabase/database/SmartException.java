/*
 * Checked exception that carries another throwable as its cause.
 */
package com.jb.smartkit.smartdatabase.database;

public class SmartException extends Exception {

	public SmartException(Throwable e) {
		super(e);
	}

}

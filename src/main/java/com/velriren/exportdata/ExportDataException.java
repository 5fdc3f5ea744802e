/*
 * Checked exception that carries only a message string, with no cause attached.
 */
package com.velriren.exportdata;

public class ExportDataException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ExportDataException(String errorMsg) {
        super(errorMsg);
    }
}

/*
 * Carries an error message, prefixed with the code in square brackets when a code is given, as in
 * "[42]Syntax error".
 */
package com.valmeto.fas.jdbc;

final class FASException extends Exception {
	private static final long serialVersionUID = 1001;

	FASException(String code, String message) {
		super(code == null ? message : "[" + code + "]" + message);
	}
	
	FASException(String message) {
		super(message);
	}
}

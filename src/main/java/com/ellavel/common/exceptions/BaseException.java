/*
 * A checked exception whose message and cause go unchanged to Exception.
 */
package com.ellavel.common.exceptions;

public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}
}

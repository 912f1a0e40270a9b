/*
 * A checked exception whose message and cause go unchanged to BaseException's constructor.
 */
package com.ellavel.common.dao.exceptions;

import com.ellavel.common.exceptions.BaseException;

public class DAOException extends BaseException {

	private static final long serialVersionUID = 1L;

	public DAOException(String message, Throwable cause) {
		super(message, cause);
	}
}

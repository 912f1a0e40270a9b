package com.ellavel.common.presentation.bean;

import com.ellavel.common.exceptions.BaseException;

import org.json.simple.JSONValue;

public class SharedUtilsBean {

	private static final SharedUtilsBean instance = new SharedUtilsBean();

	public static SharedUtilsBean getInstance() {
		return instance;
	}

	/**
	 * The exception's message escaped for a JavaScript string literal in single or double quotes.
	 */
	public String getErrMessageJS(BaseException e) {
		String message = e.getMessage() == null ? "" : e.getMessage();
		return JSONValue.escape(message).replace("'", "\\'");
	}
}

/*
 * A checked exception that carries an integer error code and a separate error message alongside
 * the standard message. An error code of -1 means no code was given, and wrapping a throwable
 * copies that throwable's message.
 */
package com.branovik.splashidteams4.exceptions;

/**
 * Class used to return additional data about the error
 * 
 */
public class RequestException extends Exception {

	private final int errorCode;

	private final String errorMessage;

	public RequestException() {
		errorCode = -1;
		errorMessage = null;
	}

	public RequestException(int errorCode, String errorMessage, String message) {
		super(message);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public RequestException(Throwable throwable) {
		super(throwable);
		this.errorCode = -1;
		this.errorMessage = throwable.getMessage();
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

}

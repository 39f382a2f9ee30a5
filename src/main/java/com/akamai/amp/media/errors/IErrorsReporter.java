package com.akamai.amp.media.errors;

public interface IErrorsReporter {

	/**
	 * Interface fields are implicitly public static final. Both error codes use 0 for "no error".
	 */
	public int NO_ERROR_CODE = 0;
	public int NO_HTTP_ERROR_CODE = 0;
	/**
	 * Null stands for "no exception", so callers must null-check the result.
	 */
	public Exception NO_EXCEPTION = null;

	/**
	 * Gets the last error code. A return value of 0 means no error has been occurred.
	 *
	 * @return The last error code
	 */
	int getLastErrorCode();

	/**
	 * Gets the last http error code. A return value of 0 means no http error has been occurred.
	 *
	 * @return The last http error code
	 */
	int getLastHttpErrorCode();

	/**
	 * Gets the last exception.
	 *
	 * @return The last exception thrown. If no exception was caught, it will return null
	 */
	Exception getLastException();

}

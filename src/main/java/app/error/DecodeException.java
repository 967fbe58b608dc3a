/*
 * Charset-decoding failure carrying a caller-supplied message; the input length passed to the
 * superclass is zero.
 */
package app.error;

import java.nio.charset.MalformedInputException;

public final class DecodeException extends MalformedInputException
{
	private final String _message;

	public DecodeException(String message)
	{
		super(0);
		_message = message;
	}

	@Override
	public final String getMessage()
	{
		return _message;
	}
}

package com.obmetra.recreation;

/**
 * A registration key as the registration server judges it.
 */
public class RegKey
{
	public enum KEY_RESULT
	{
		VALID,
		INVALID,
		KEY_SERVER_NOT_AVAILABLE
	}

	/** The server answers "VALID" for a key or payment it knows; no answer means it wasn't reached. */
	static KEY_RESULT fromServerAnswer(String strAnswer)
	{
		if (strAnswer == null)
			return KEY_RESULT.KEY_SERVER_NOT_AVAILABLE;
		return "VALID".equals(strAnswer.trim()) ? KEY_RESULT.VALID : KEY_RESULT.INVALID;
	}
}

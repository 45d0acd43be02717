/*
 * Maps the player's numeric state and error codes to constants: 1xx are normal states, 2xx are URI
 * and stream failures, 3xx are video codec failures and 4xx are audio codec failures.
 */
package com.zenlero.player;

public enum ZenleroPlayerError {
	NOERROR_PLAYING(100),
	NOERROR_STOPPED(101),
	NOERROR_PAUSED(102),
	ERROR_CANNOT_OPEN_URI(201),
	ERROR_CANNOT_FIND_STREAM(202),
	ERROR_CANNOT_READ_STREAM(203),
	ERROR_CANNOT_OPEN_URI_TIMEOUT(204),
	ERROR_VIDEO_CANNOT_CREATE_CODEC(301),
	ERROR_VIDEO_CANNOT_CREATE_CONVERT_CODEC(302),
	ERROR_AUDIO_CANNOT_CREATE_CODEC(401),
	ERROR_AUDIO_CANNOT_CREATE_CONVERT_CODEC(402),
	ERROR_UNKNOWN(1000);

	public int getCode() {
		return code;
	}

	private final int code;
	ZenleroPlayerError(int code_value) {
        code = code_value;
    }

	public boolean compare(int err_code) {
    	return code == err_code;
	}

	/**
	 * Linear search over all constants: 202 gives ERROR_CANNOT_FIND_STREAM, and an unlisted code
	 * such as 999 gives ERROR_UNKNOWN.
	 */
	public static ZenleroPlayerError getValue(int code_val) {
		ZenleroPlayerError[] values = ZenleroPlayerError.values();
		for (int i = 0; i < values.length; i++) {
			if(values[i].compare(code_val)) {
				return values[i];
			}
		}
		return ERROR_UNKNOWN;
	}

	/**
	 * Yields the code rather than the name, so ERROR_CANNOT_OPEN_URI_TIMEOUT prints as "204".
	 */
	@Override
	public String toString()
	{
		return "" + code;
	}
}

/*
 * Error codes shared by the request classes, each tied to a fixed integer. A static map, filled
 * once from values(), lets fromInt turn an integer back into its constant; toInt does the reverse.
 */
package com.norromex.reader.request;

import java.util.HashMap;
import java.util.Map;

public enum ErrorCode {
	kNoError(0x0), kRegisterAccountExist(0x10), kLoginNoAccountError(0x20), kLoginWrongPassError(
			0x21), kWrongPassword(0x22), kNetworkError(0x100), kOtherError(
			0x101), kInvalidTokenError(0x102);

	private int code;

	private ErrorCode(int c) {
		code = c;
	}

	private static final Map<Integer, ErrorCode> _values = new HashMap<Integer, ErrorCode>();

	static {
		for (ErrorCode status : ErrorCode.values()) {
			_values.put(status.code, status);
		}
	}

	public static ErrorCode fromInt(int code) {
		// HashMap.get returns null for an unused integer, so fromInt(0x101) gives kOtherError but
		// fromInt(0x103) gives null.
		return _values.get(code);
	}

	public static int toInt(ErrorCode errorCode) {
		return errorCode.code;
	}
}

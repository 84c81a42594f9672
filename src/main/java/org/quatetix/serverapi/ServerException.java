package org.quatetix.serverapi;

/**
 * An error code and message reported by the server in a response body.
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public ServerException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}

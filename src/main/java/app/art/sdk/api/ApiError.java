package app.art.sdk.api;

/**
 * Status of one request: the server's code and message, or one of the client's own codes
 * (1000 internal, 3001/3002 sign-in failed/canceled, 8000 post dialog canceled, 9000/9001 network).
 * The service answers SUCCESS for a request that went through.
 */
public class ApiError {
	public static final int SUCCESS = 0;

	private final int code;
	private final String message;

	public ApiError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return code == SUCCESS;
	}
}

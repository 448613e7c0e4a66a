package app.auth.util;

/** Checks of values before they are stored in a model and sent. */
public class Validator {

	/**
	 * Refuses a value longer than max characters with an IllegalArgumentException naming the field.
	 * A null value passes.
	 */
	public static void checkMaxLength(String value, int max, String field) {
		if (value != null && value.length() > max) {
			throw new IllegalArgumentException("The " + field + " must be at most " + max + " characters.");
		}
	}
}

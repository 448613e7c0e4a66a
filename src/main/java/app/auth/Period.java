package app.auth;

/** Time span over which artworks are ranked by popularity. */
public enum Period {
	WEEK("week");

	private final String value;

	Period(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}

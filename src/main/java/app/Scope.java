package app;

/**
 * Permissions an AuthRequest asks the sign-in app for; the names are the keys TokenStore keeps.
 */
public enum Scope {
	READ_MY_RESOURCES("read_my_resources"),
	READ_RESOURCES("read_resources"),
	POST_RESOURCES("post_resources");

	private final String name;

	Scope(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

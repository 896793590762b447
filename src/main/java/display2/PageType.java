package display2;

/**
 * Maps each support page to its file name.
 */
public enum PageType {
	/** The privacy page. */
	PRIVACY("privacy.html"),
	/** The terms page. */
	TERMS("terms.html"),
	/** The contact page. */
	CONTACT("contact.html");

	/** The name of the file for this page. */
	private String fileName;

	/** This is the private constructor for the page type. */
	private PageType(final String name) {
		fileName = name;
	}

	/**
	 * This retrieves the page type file name.
	 *
	 * @return The file name.
	 */
	public final String getFileName() {
		return fileName;
	}
}

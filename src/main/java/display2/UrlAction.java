package display2;

/**
 * Tokens that PaymentWebClient looks for anywhere in a tapped URL, tested in the order listed
 * here. A URL with several tokens acts on the first one in this list.
 */
public enum UrlAction {

	/** The action to continue the purchase. */
	CONTINUE("{continue}"),
	/** The action to cancel the transaction. */
	CANCEL("{cancel}"),
	/** The action to view the privacy page. */
	PRIVACY("{privacy}"),
	/** The action to view the terms page. */
	TERMS("{terms}"),
	/** The action to view the contact page. */
	CONTACT("{contact}"),
	/** The action to trigger end point for reasons other than cancel. */
	OK("{ok}");
	
	/** The action for this enum. */
	private String action;
	
	/** This is the private constructor for the actions. */
	private UrlAction(final String inAction) {
		 action = inAction;
	}
	
	/**
	 * This provides the action for the enum.
	 *
	 * @return The url action token.
	 */
	public final String getAction() {
		return action;
	}
	
}

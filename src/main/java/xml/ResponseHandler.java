package xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a billing server answer into its result: each element without child elements gives the
 * result a value, its trimmed text, in document order.
 */
public class ResponseHandler<T extends ApiResult> extends DefaultHandler {

	private final T response;
	private final StringBuilder text = new StringBuilder();
	private boolean leaf;

	protected ResponseHandler(T response) {
		this.response = response;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		leaf = true;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (leaf) {
			response.put(localName.length() > 0 ? localName : qName, text.toString().trim());
		}
		leaf = false;
	}

	/**
	 * The result parsed so far.
	 */
	public final T getResponse() {
		return response;
	}
}

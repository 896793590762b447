/*
 * Parses a billing answer's leaf elements into a new MobileResponse.
 */
package xml.mobile;

import xml.ResponseHandler;

public class MobileResponseHandler extends ResponseHandler<MobileResponse> {

	public MobileResponseHandler() {
		super(new MobileResponse());
	}
}

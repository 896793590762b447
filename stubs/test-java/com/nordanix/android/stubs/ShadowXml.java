/*
 * Stand-in for the device's XML parser: android.util.Xml.parse runs the platform's native Expat,
 * which Robolectric does not have. This shadow parses with the JDK's SAX parser instead.
 */
package com.nordanix.android.stubs;

import android.util.Xml;
import java.io.InputStream;
import javax.xml.parsers.SAXParserFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml
{
	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws Exception
	{
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(contentHandler);
		InputSource source = new InputSource(in);
		source.setEncoding(encoding.name().replace('_', '-'));
		reader.parse(source);
	}
}

package com.evrevel.ahloyaltysdk;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads the reply to the download report into {@link AHLoyalty#info}. The
 * parser of {@link AHService} is not namespace-aware, so it matches qName.
 */
final class XmlResultHandler extends DefaultHandler {

	private StringBuilder textBuffer;

	/** {@inheritDoc} */
	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		textBuffer = new StringBuilder();
	}

	/** {@inheritDoc} */
	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		AHLoyaltyInfo info = AHLoyalty.instance.info;
		String text = textBuffer.toString().trim();

		if (qName.equalsIgnoreCase("subAppId")) {
			info.setSubAppId(Integer.parseInt(text));
		} else if (qName.equalsIgnoreCase("subAppSize")) {
			info.setSubAppSize(Integer.parseInt(text));
		} else if (qName.equalsIgnoreCase("subAppAmount")) {
			info.setSubAppAmount(Integer.parseInt(text));
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void characters(char ch[], int start, int length) throws SAXException {
		if (textBuffer != null) {
			textBuffer.append(ch, start, length);
		}
	}
}

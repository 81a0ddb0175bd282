/*
 * SAX handler that turns an ad response document into a list of AdData. An AdResponse element
 * starts a fresh list, each Ad or error element starts a fresh AdData, child elements fill its
 * fields from their text, and the closing Ad or error tag appends it. characters() buffers text
 * between a start tag and the next end tag.
 */
package com.evrevel.ahadssdk;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// Parser for the Ad Response XML

final class AdResponseParser extends DefaultHandler {
	private boolean in_element = false;
	private String text = null;
	private StringBuilder builder;
	public ArrayList<AdData> ads;
	private AdData data = null;

	@Override
	public final void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		in_element = true;
		builder = new StringBuilder();
		text = null;

		if (localName.equalsIgnoreCase("AdResponse")) {
			ads = new ArrayList<AdData>();
		}
		if (localName.equalsIgnoreCase("Ad") || localName.equalsIgnoreCase("error"))
			data = new AdData();

		// An actionAfterClick attribute of 0, 1 or 2 on any element is stored on the current
		// AdData; any other value leaves the field unchanged.
		if ("0".equalsIgnoreCase(attributes.getValue("", "actionAfterClick")))
			data.setActionAfterClick("0");
		else if ("1".equalsIgnoreCase(attributes.getValue("", "actionAfterClick")))
			data.setActionAfterClick("1");
		else if ("2".equalsIgnoreCase(attributes.getValue("", "actionAfterClick")))
			data.setActionAfterClick("2");
	}

	@Override
	public final void endElement(String uri, String localName, String qName)
			throws SAXException {
		in_element = false;
		if (localName.equalsIgnoreCase("BannerURL"))
			data.setBannerUrl(text);
		else if (localName.equalsIgnoreCase("AdClickURL"))
			data.setAdClickUrl(text);
		else if (localName.equalsIgnoreCase("phoneNumber"))
			data.setPhoneNumber(text);
		else if (localName.equalsIgnoreCase("smstext"))
			data.setSmsText(text);
		else if (localName.equalsIgnoreCase("Ad"))
			ads.add(data);

		// Special case if there is an error
		if (localName.equalsIgnoreCase("error"))
			ads.add(data);
	}

	@Override
	public final void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text outside an open element, such as whitespace after an end tag, is dropped because
		// endElement clears in_element and only startElement sets it again.
		if (builder != null && in_element) {
			for (int i = start; i < start + length; i++)
				builder.append(ch[i]);
			text = builder.toString();
		}
	}
}
